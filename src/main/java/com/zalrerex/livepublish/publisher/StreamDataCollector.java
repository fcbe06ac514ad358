/*
 * Passes each FLV tag and its type, unchanged and on the calling thread, to the given client's
 * feed method.
 */
package com.zalrerex.livepublish.publisher;

import com.zalrerex.livestreaming.rtmp.RESFlvData;
import com.zalrerex.livestreaming.rtmp.RESFlvDataCollecter;

/**
 * Hands the encoders' FLV tags to the client's sender.
 */
final class StreamDataCollector implements RESFlvDataCollecter {
    private final PublishRtmpClient client;

    StreamDataCollector(PublishRtmpClient client) {
        this.client = client;
    }

    @Override
    public void collect(RESFlvData flvData, int type) {
        client.feed(flvData, type);
    }
}
