/*
 * Handles the proxy-selection HTTP reply: the JSON body's "data" string goes to onSuccess when
 * "code" is 0. Network errors, empty bodies and bodies that cannot be read or parsed report 10006,
 * and a nonzero code is passed on with its "msg".
 */
package com.zalrerex.cloudlivepublish.model;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.http.BaseObserver;

import okhttp3.ResponseBody;

import org.json.JSONObject;

final class SelectProxyObserver extends BaseObserver<ResponseBody> {
    private SelectProxyModel.OnCallback callback;

    SelectProxyObserver(SelectProxyModel.OnCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onError(Throwable e) {
        super.onError(e);
        if (callback != null) {
            callback.onFail(10006, e.toString());
        }
    }

    @Override
    public final void onNext(ResponseBody responseBody) {
        super.onNext(responseBody);
        // A null body produces no callback at all.
        if ((callback == null) || (responseBody == null)) {
            return;
        }
        try {

            String response = responseBody.string();
            if (TextUtils.isEmpty(response)) {
                callback.onFail(10006, "请求失败");
            } else {
                JSONObject root = new JSONObject(response);
                // A missing code defaults to -1 and is therefore reported as a failure.
                int code = root.optInt("code", -1);
                if (code != 0) {//失败
                    String msg = root.optString("msg", "请求失败");
                    callback.onFail(code, msg);
                    return;
                }
                // A missing data field yields an empty string, which is still passed to onSuccess.
                String data = root.optString("data", "");
                callback.onSuccess(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFail(10006, e.toString());
            }
        }
    }
}
