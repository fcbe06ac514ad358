package com.zalrerex.livepublish.config;

import com.zalrerex.livestreaming.model.RESConfig;

/**
 * The publisher's stream config; isMediaMuxer also records the pushed stream to an MP4 file.
 */
public class PublishConfig extends RESConfig {
    public static boolean isMediaMuxer = true;

    public static PublishConfig obtain() {
        return new PublishConfig();
    }
}
