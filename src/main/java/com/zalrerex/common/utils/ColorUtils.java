package com.zalrerex.common.utils;

/**
 * Colour forms between Android and the web.
 */
public class ColorUtils {
    /**
     * An Android colour (0xAARRGGBB) as the web's RGB value (0xRRGGBB), alpha dropped.
     */
    public static int android2Web(int color) {
        return color & 0xFFFFFF;
    }
}
