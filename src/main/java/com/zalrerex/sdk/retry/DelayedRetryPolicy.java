/*
 * Retry policy that waits 2 seconds, asks MediaUrlConfig for a fresh stream URL, and has the
 * presenter reload it. The constructor registers the policy on the presenter. onRetry schedules a
 * message on a main-looper handler, whose handleMessage starts the lookup with a ReloadUrlCallback
 * that reads the handler's weak presenter reference.
 */
package com.zalrerex.sdk.retry;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;

import java.lang.ref.WeakReference;

/**
 * 重播位移拉流ip地址并重播策略
 */

public final class DelayedRetryPolicy extends BaseRetryPolicy {
    private static long RETRY_DELAY_MS = 2000;
    private RetryHandler retryHandler;

    public DelayedRetryPolicy(@NonNull VideoViewPresenterImpl presenter) {
        retryHandler = new RetryHandler(presenter);
        presenter.setRetryPolicy(this);
    }

    @Override
    public final void onRetry() {
        if (retryHandler != null) {
            // Clearing pending messages first means retries fired in quick succession collapse
            // into one lookup, 2000 ms after the last call.
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler.sendEmptyMessageDelayed(RetryHandler.MSG_RELOAD_NGB_IP, RETRY_DELAY_MS);
        }
    }

    @Override
    public final void cancel() {
        // Unlike PlaybackRetryPolicy, cancel leaves retryCount unchanged.
        retryHandler.removeCallbacksAndMessages(null);
    }

    static final class RetryHandler extends Handler {
        protected static final int MSG_RELOAD_NGB_IP = 400;
        /**
         * A weak reference keeps a pending delayed message from holding a released presenter
         * alive; ReloadUrlCallback reads this field directly.
         */
        protected WeakReference<VideoViewPresenterImpl> presenterRef;

        public RetryHandler(VideoViewPresenterImpl presenter) {
            super(Looper.getMainLooper());
            presenterRef = new WeakReference<>(presenter);
        }

        // 不持有视频连接监听, 始终返回null
        static WeakReference getConnectListenerRef(RetryHandler handler) {
            return null;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELOAD_NGB_IP:
                    MediaUrlConfig.getInstance().getUrl(new ReloadUrlCallback(this));
                    break;
            }
        }
    }
}
