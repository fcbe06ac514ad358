package com.zalrerex.sdk.config;

/**
 * 当前用户在房间中的配置
 */
public class MtConfig {
    /**
     * The user's id in the room, filled by HtSdk.init.
     */
    public static String xid;
}
