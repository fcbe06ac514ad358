package com.zalrerex.common.utils;

/**
 * Colour forms between the web and Android.
 */
public class CommonUtils {
    /**
     * A web colour (0xRRGGBB) as an opaque Android colour (0xFFRRGGBB).
     */
    public static int getAndroidColorValue(int webColor) {
        return 0xFF000000 | webColor;
    }
}
