/*
 * Told when a stage user's audio or video is opened or closed, with that user's entity.
 */
package com.zalrerex.cloudlivepublish.rtc.interfaces;

import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;

public interface OnRtcMediaStatusListener {
    void onAudioOpen(RtcUserEntity entity);

    void onAudioClose(RtcUserEntity entity);

    void onVideoOpen(RtcUserEntity entity);

    void onVideoClose(RtcUserEntity entity);
}
