/*
 * Runs one ping off the main thread and hands the PingResult to a callback on the main thread. The
 * callback is held through a weak reference, so a finished task does not keep its listener alive,
 * and a collected listener is silently skipped.
 */
package com.zalrerex.cloudlivepublish.ping;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * <b>Ping任务</b>
 */
public final class PingTask extends AsyncTask {
    private WeakReference<PingCallback> callback;

    public PingTask() {
    }

    public PingTask(PingCallback pingCallback) {
        callback = new WeakReference<>(pingCallback);
    }
    /**
     * 执行任务
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        // Only the first entry of params is used; the result stays null when the task is cancelled
        // before it starts or the host is empty, and the callback then receives null.
        PingResult result = null;
        String[] hosts = (String[]) params;
        if (!isCancelled()) {
            String host = hosts[0];
            if (!TextUtils.isEmpty(host)) {
                // Four packets with a ten-second deadline.
                result = new Pinger(4, 10).ping(host);
            }
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        PingResult pingResult = (PingResult) result;
        // The no-argument constructor leaves callback null, so that task's result is dropped.
        if (callback != null) {
            PingCallback pingCallback = callback.get();
            if (pingCallback != null) {
                pingCallback.OnPingCallback(pingResult);
            }
        }
    }

    public interface PingCallback {
        void OnPingCallback(PingResult pingResult);
    }
}
