/*
 * Callbacks for room launch or init failure, live start and stop, and removal of the member.
 */
package com.zalrerex.sdk.event;

/**
 * 直播间状态监听
 */
public interface LiveInListener {
    void onLaunch();

    void onInitFail(String msg);

    void onLiveStart();

    void onLiveStop();

    void memberForceout();

    void memberKick();
}
