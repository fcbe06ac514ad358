package com.zalrerex.sdk.config;

/**
 * 广告配置, handed to OnADVideoListener.onADPrepare.
 */
public class ADConfig {
}
