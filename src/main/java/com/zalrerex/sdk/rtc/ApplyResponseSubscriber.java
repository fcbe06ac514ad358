/*
 * Turns an HTTP response body into a Callback outcome: the body is read as JSON, a "code" of "0"
 * yields success with the "msg" text, and any other code, a null body or a parse error yields
 * failure. RtcOperatorImpl2 uses it for every command it posts through postRequest.
 */
package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.BaseResponseObserver;

import okhttp3.ResponseBody;

import org.json.JSONObject;

final class ApplyResponseSubscriber extends BaseResponseObserver<ResponseBody> {
    private Callback<String> callback;

    ApplyResponseSubscriber(RtcOperatorImpl2 operator, Callback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
        if (null != callback) {
            callback.failed(t.getMessage());
        }
    }

    @Override
    public void onNext(ResponseBody value) {
        super.onNext(value);
        try {
            if (null != callback) {
                if (null != value) {
                    JSONObject jsonObject = new JSONObject(value.string());
                    String code = jsonObject.optString("code", "");
                    String msg = jsonObject.optString("msg", "");
                    // A missing "code" defaults to the empty string, so it counts as failure
                    // rather than throwing.
                    if (code.equals("0")) {
                        callback.success(msg);
                    } else {
                        callback.failed(msg);
                    }
                } else {
                    callback.failed("response is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.failed(e.getMessage());
        }
    }
}
