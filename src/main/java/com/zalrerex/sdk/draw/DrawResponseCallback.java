/*
 * Observer for the result of a DrawRequest. It reads the listener of the request that created it,
 * and each callback inspects the error or the response body only when that listener is set.
 */
package com.zalrerex.sdk.draw;

import com.zalrerex.sdk.http.BaseResponseObserver;

import okhttp3.ResponseBody;

/**
 * 画笔请求回调
 */

final class DrawResponseCallback extends BaseResponseObserver {
    private DrawRequest owner;

    DrawResponseCallback(DrawRequest owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onError(Throwable e) {
        if (owner.listener != null) {
            e.toString();
        }

    }

    @Override
    public final void onNext(Object value) {
        // The cast assumes the observable emits ResponseBody values; any other type throws
        // ClassCastException.
        ResponseBody body = (ResponseBody) value;
        if (owner.listener != null && body != null) {
            body.toString();
        }
    }
}
