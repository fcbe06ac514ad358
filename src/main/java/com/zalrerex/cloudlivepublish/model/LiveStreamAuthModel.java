/*
 * Requests stream authorization for a live id through ApiService and reports the outcome through
 * Callback, either as a push URL or as an error code with a message. liveStreamAuth keeps the
 * Retrofit call in pendingCall and enqueues it, and cancel() aborts that call while it is still
 * running. Results are delivered only when a non-null callback was passed in.
 */
package com.zalrerex.cloudlivepublish.model;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.model.gson.LiveStreamAuthGson;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class LiveStreamAuthModel {
    /**
     * Holds the in-flight request; it is cleared when a result arrives for a non-null callback, or
     * when cancel() runs.
     */
    Call<ResponseBody> pendingCall;

    public void cancel() {
        // Skips calls that are already cancelled or already cleared, so calling cancel() twice or
        // after completion does nothing.
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
            pendingCall = null;
        }
    }

    public void liveStreamAuth(String liveId, final Callback callback) {
        // A second call replaces pendingCall, so cancel() then reaches only the latest request.
        pendingCall = ApiService.liveStreamAuth(liveId);
        pendingCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (callback != null) {
                    // Cleared before dispatching, so a cancel() made from inside the callback
                    // finds nothing left to cancel.
                    pendingCall = null;
                    try {
                        // A null parse result reports -10001; an HTTP error status or an
                        // IOException while reading the body reports -10002, the same code as a
                        // network failure.
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        LiveStreamAuthGson root = LiveStreamAuthGson.objectFromData(response.body().string());
                        if (root == null) {
                            callback.onFailure(-10001, "认证失败");
                        } else if (root.code != 0) {
                            callback.onFailure(root.code, root.msg);
                        } else {
                            StringBuilder url = new StringBuilder(root.data.url);
                            if (!TextUtils.isEmpty(root.data.query)) {
                                url.append("?").append(root.data.query);
                            }
                            callback.onSuccess(url.toString());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onFailure(-10002, "认证失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) {
                    pendingCall = null;
                    // Transport failures share -10002 with HTTP and read errors.
                    callback.onFailure(-10002, "认证失败");
                }
            }
        });
    }

    public interface Callback {
        void onSuccess(String url);

        void onFailure(int errCode, String errMsg);
    }
}
