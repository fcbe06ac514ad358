/*
 * Wraps the caller's callback for an apply request: on success it records apply status 1 in the
 * shared RtcInfoRepository before forwarding the result, and failures pass through unchanged.
 */
package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;

final class ApplyCallback implements Callback<String> {
    private RtcOperatorImpl2 operator;
    private Callback<String> callback;

    ApplyCallback(RtcOperatorImpl2 operator, Callback<String> callback) {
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
        // 1: 已申请
        RtcInfoRepository.getInstance().setUserApplyStatus(1);
        // A null caller callback is allowed; the status is still recorded.
        if (null != callback) {
            callback.success(result);
        }
    }
}
