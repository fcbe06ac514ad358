/*
 * Holds the background color of the video container, as an int.
 */
package com.zalrerex.sdk.config;

/**
 * 视频容器配置
 */
public class VideoViewConfig {
    private int bgColor;

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgColor() {
        return bgColor;
    }
}
