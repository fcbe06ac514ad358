package com.zalrerex.cloudlivepublish.model;

/**
 * The interactive class's state as the teacher sees it: whether the RTC stage is open.
 */
public class LiveInfo {
    private boolean rtcOpen;

    public boolean isRtcOpen() {
        return rtcOpen;
    }

    public void setRtcOpen(boolean rtcOpen) {
        this.rtcOpen = rtcOpen;
    }

    public void clear() {
        rtcOpen = false;
    }
}
