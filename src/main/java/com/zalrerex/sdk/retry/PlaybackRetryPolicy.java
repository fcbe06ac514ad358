/*
 * Retry policy for playback that tells the presenter to load its next URL 2 seconds after each
 * retry. As in DelayedRetryPolicy, the constructor registers on the presenter, and onRetry
 * schedules a message on a main-looper handler that holds a weak presenter reference. cancel drops
 * any pending message and also resets retryCount to 0.
 */
package com.zalrerex.sdk.retry;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;

import java.lang.ref.WeakReference;

/**
 * 回放切换地址策略
 */

public final class PlaybackRetryPolicy extends BaseRetryPolicy {
    private static long RETRY_DELAY_MS = 2000;
    private PlaybackRetryHandler retryHandler;

    public PlaybackRetryPolicy(VideoViewPresenterImpl presenter) {
        retryHandler = new PlaybackRetryHandler(presenter);
        presenter.setRetryPolicy(this);
    }

    @Override
    public final void onRetry() {
        if (retryHandler != null) {
            // Removing queued messages first keeps at most one pending switch, so several retries
            // within 2 s advance to the next URL only once.
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler.sendEmptyMessageDelayed(PlaybackRetryHandler.MSG_LOAD_NEXT_MAC, RETRY_DELAY_MS);
        }
    }

    @Override
    public final void cancel() {
        retryCount = 0;
        retryHandler.removeCallbacksAndMessages(null);
    }

    static final class PlaybackRetryHandler extends Handler {
        private WeakReference<VideoViewPresenterImpl> presenterRef;

        /**
         * It shares its value with MSG_RELOAD_NGB_IP, but each policy owns a separate handler, so
         * the two never meet.
         */
        public static final int MSG_LOAD_NEXT_MAC = 400;

        public PlaybackRetryHandler(VideoViewPresenterImpl presenter) {
            super(Looper.getMainLooper());
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_NEXT_MAC:
                    VideoViewPresenterImpl presenter = null;
                    if (presenterRef != null) {
                        presenter = presenterRef.get();
                    }
                    // The switch happens only while the presenter is still referenced and is a
                    // PlaybackVideoViewPresenterImpl; any other presenter type ignores the
                    // message.
                    if (presenter != null && presenter instanceof PlaybackVideoViewPresenterImpl) {
                        ((PlaybackVideoViewPresenterImpl) presenter).loadNextUrl();
                    }
                    break;
            }
        }
    }
}
