package com.zalrerex.cloudlivepublish.configs;

/**
 * The live mode in use: 3 the classic (RTMP) class, 5 the interactive (RTC) class.
 */
public class HtConfig {
    public static int modeType = 3;
}
