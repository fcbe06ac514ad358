/*
 * Carries one stroke's JSON and the listener told of its upload result; each getObserver call
 * wraps this request in a new DrawResponseCallback.
 */
package com.zalrerex.sdk.draw;

import com.zalrerex.sdk.http.BaseResponseObserver;

import okhttp3.ResponseBody;

/**
 * 画笔上传请求: one stroke, as DrawableMessage encodes it.
 */
public final class DrawRequest {
    final DrawSyncManager.DrawListener listener;
    private final String drawJson;

    /**
     * The manager argument is not stored; only the JSON and the listener are kept.
     */
    DrawRequest(DrawSyncManager manager, String drawJson, DrawSyncManager.DrawListener listener) {
        this.drawJson = drawJson;
        this.listener = listener;
    }

    public String getDrawJson() {
        return drawJson;
    }

    @SuppressWarnings("unchecked")
    public BaseResponseObserver<ResponseBody> getObserver() {
        return new DrawResponseCallback(this);
    }
}
