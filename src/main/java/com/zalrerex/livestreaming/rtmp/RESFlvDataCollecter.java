package com.zalrerex.livestreaming.rtmp;

/**
 * Where the encoders hand their FLV tags.
 */
public interface RESFlvDataCollecter {
    void collect(RESFlvData flvData, int type);
}
