/*
 * Receives a stage user's camera or microphone being switched on or off, with one callback per
 * direction, each carrying that user.
 */
package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

/**
 * 讲台用户的音视频开关
 */
public interface OnRtcMediaStatusListener {
    void onVideoClose(RtcUserEntity entity);

    void onVideoOpen(RtcUserEntity entity);

    void onAudioOpen(RtcUserEntity entity);

    void onAudioClose(RtcUserEntity entity);
}
