/*
 * Holds the SDK version string as a single static constant.
 */
package com.zalrerex.rtc.openlive.consts;

public class Consts {
    public static String VERSION = "1.0.3";
}
