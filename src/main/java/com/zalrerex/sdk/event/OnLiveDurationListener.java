package com.zalrerex.sdk.event;

public interface OnLiveDurationListener {
    /**
     * @param totalTime seconds since the live started
     */
    void onTime(int totalTime);
}
