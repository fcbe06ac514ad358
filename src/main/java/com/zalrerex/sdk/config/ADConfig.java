package com.zalrerex.sdk.config;

/**
 * 广告配置, handed to OnADVideoListener.onADPrepare.
 */
public class ADConfig {
    /**
     * The ad's video.
     */
    public String url;
    /**
     * Seconds the ad lasts.
     */
    public int duration;
}
