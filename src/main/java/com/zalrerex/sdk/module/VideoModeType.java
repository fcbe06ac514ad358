/*
 * Integer constants that name the three video modes: camera, desktop and RTC.
 */
package com.zalrerex.sdk.module;

/**
 * 视频模式
 */
public class VideoModeType {
    public static final int CAMERA_MODE = 1;
    public static final int DESKTOP_MODE = 2;
    public static final int RTC_MODE = 3;
}
