/*
 * Handles a step-down reply: on success apply status returns to 0 in RtcInfoRepository, then the
 * operator's listener builds an RtcUserEntity via onDown for the caller's callback; failures are
 * forwarded as-is.
 */
package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

final class DownCallback implements Callback<String> {
    private RtcOperatorImpl2 operator;
    private Callback<RtcUserEntity> callback;

    DownCallback(RtcOperatorImpl2 operator, Callback<RtcUserEntity> callback) {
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
        // The status is reset before the listener check, so it changes even with no listener
        // registered.
        RtcInfoRepository.getInstance().setUserApplyStatus(0);
        if (null != operator.listener) {
            RtcUserEntity entity = operator.listener.onDown();
            if (null != callback) {
                callback.success(entity);
            }
        }
    }
}
