/*
 * Receives the stream URL looked up by DelayedRetryPolicy's handler. A non-empty URL goes to the
 * presenter's reloadNgbIpUrl, while a null or empty one takes the video-error branch.
 */
package com.zalrerex.sdk.retry;

import android.text.TextUtils;

import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;

final class ReloadUrlCallback implements MediaUrlConfig.GetUrlCallback {
    private DelayedRetryPolicy.RetryHandler retryHandler;

    ReloadUrlCallback(DelayedRetryPolicy.RetryHandler retryHandler) {
        this.retryHandler = retryHandler;
    }

    @Override
    public final void onGetUrl(String rtmpUrl) {
        if (TextUtils.isEmpty(rtmpUrl)) {
            VideoConnectListener listener = null;
            // The listener can come only from getConnectListenerRef, and that reference is
            // null-checked before get(), so a missing reference leaves listener null.
            if (DelayedRetryPolicy.RetryHandler.getConnectListenerRef(retryHandler) != null) {
                listener = (VideoConnectListener) DelayedRetryPolicy.RetryHandler.getConnectListenerRef(retryHandler).get();
            }
            if (listener != null) {
                listener.connectVideoError("视频加载失败");
            }
        } else {
            VideoViewPresenterImpl presenter = null;
            if (retryHandler.presenterRef != null) {
                // If the presenter has already been collected, the new URL is dropped.
                presenter = retryHandler.presenterRef.get();
            }
            if (presenter != null) {
                presenter.reloadNgbIpUrl(rtmpUrl);
            }
        }
    }
}
