/*
 * Callbacks that report whether playback initialization succeeded or failed, with a message.
 */
package com.zalrerex.sdk.event;

/**
 * 回放初始化监听
 */
public interface PlaybackListener {
    void initSuccess();

    void onInitFail(String msg);
}
