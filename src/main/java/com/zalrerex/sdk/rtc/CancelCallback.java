/*
 * Wraps the caller's callback for a cancel request: on success it resets apply status to 0 in the
 * shared RtcInfoRepository, then forwards the result; failures pass straight through.
 */
package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;

final class CancelCallback implements Callback<String> {
    private RtcOperatorImpl2 operator;
    private Callback<String> callback;

    CancelCallback(RtcOperatorImpl2 operator, Callback<String> callback) {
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
        // 0: 未申请
        RtcInfoRepository.getInstance().setUserApplyStatus(0);
        // The status reset happens even when no caller callback was given.
        if (null != callback) {
            callback.success(result);
        }
    }
}
