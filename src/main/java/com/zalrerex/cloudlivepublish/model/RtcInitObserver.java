/*
 * Handles the RTC init HTTP reply by reading its JSON body and forwarding the outcome to
 * OnRtcInitCallback. Network errors, empty bodies and bodies that cannot be read or parsed all
 * report 10006. A nonzero "code" is forwarded with its "msg", and code 0 hands the "data" text to
 * RtcEntity.objectFromData.
 */
package com.zalrerex.cloudlivepublish.model;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.http.BaseObserver;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcEntity;

import okhttp3.ResponseBody;

import org.json.JSONObject;

class RtcInitObserver extends BaseObserver<ResponseBody> {
    private RtcModel.OnRtcInitCallback callback;

    RtcInitObserver(RtcModel.OnRtcInitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        if (callback != null) {
            callback.onInitFail(10006, e.toString());
        }
    }

    @Override
    public void onNext(ResponseBody responseBody) {
        super.onNext(responseBody);
        // A null body produces no callback at all.
        if ((callback == null) || (responseBody == null)) {
            return;
        }
        try {

            String response = responseBody.string();
            if (TextUtils.isEmpty(response)) {
                callback.onInitFail(10006, "请求失败");
            } else {
                JSONObject root = new JSONObject(response);
                // A missing code defaults to -1, so it counts as a failure.
                int code = root.optInt("code", -1);
                if (code != 0) {//失败
                    String msg = root.optString("msg", "请求失败");
                    callback.onInitFail(code, msg);
                    return;
                }
                callback.onInitSuccess(RtcEntity.objectFromData(root.optString("data", "")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onInitFail(10006, e.toString());
            }
        }
    }
}
