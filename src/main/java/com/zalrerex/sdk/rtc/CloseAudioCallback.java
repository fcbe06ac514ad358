/*
 * Turns the String result of a close-audio request into an RtcUserEntity: on success the
 * operator's listener switches audio off and returns the entity that the caller's callback
 * receives.
 */
package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

final class CloseAudioCallback implements Callback<String> {
    private RtcOperatorImpl2 operator;
    private Callback<RtcUserEntity> callback;

    CloseAudioCallback(RtcOperatorImpl2 operator, Callback<RtcUserEntity> callback) {
        this.operator = operator;
        this.callback = callback;
    }

    @Override
    public void failed(String msg) {
        if (null != callback) {
            callback.failed(msg);
        }
    }

    @Override
    public void success(String result) {
        // The listener is read from the operator when the reply arrives, so whichever listener is
        // set then is used.
        if (null != operator.listener) {
            RtcUserEntity entity = operator.listener.onSwitchAudio(false);
            if (null != callback) {
                callback.success(entity);
            }
        }
    }
}
