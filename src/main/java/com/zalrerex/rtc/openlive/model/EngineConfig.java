package com.zalrerex.rtc.openlive.model;

/**
 * The engine's current role, uid and channel, as RtcWorkerThread last set them.
 */
public class EngineConfig {
    public int mClientRole;
    public int mUid;
    public String mChannel;

    public void reset() {
        mChannel = null;
    }
}
