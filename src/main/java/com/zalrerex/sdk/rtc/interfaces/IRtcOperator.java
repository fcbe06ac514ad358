/*
 * Declares applying for and cancelling a stage application, each reporting through a typed
 * callback.
 */
package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.event.Callback;

/**
 * 申请上讲台与取消申请
 */
public interface IRtcOperator<T> {
    void apply(Callback<T> callback);

    void cancel(Callback<T> callback);
}
