package com.zalrerex.cloudlivepublish.duration;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalrerex.cloudlivepublish.LiveEventDispatcher;
import com.zalrerex.cloudlivepublish.interfaces.OnLiveDurationListener;

/**
 * Counts the interactive class's running time and tells the duration listener (event 4104) the
 * seconds once a second, on the main thread.
 */
public class LiveDurationManager {
    private static LiveDurationManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            OnLiveDurationListener listener = (OnLiveDurationListener) LiveEventDispatcher.getInstance().getListener(4104);
            if (listener != null) {
                listener.onTime((int) ((SystemClock.elapsedRealtime() - startedAt) / 1000));
            }
            handler.postDelayed(this, 1000);
        }
    };

    public static synchronized LiveDurationManager getInstance() {
        if (instance == null) {
            instance = new LiveDurationManager();
        }
        return instance;
    }

    /**
     * Starts counting from elapsed ms (0 for a class that starts now).
     */
    public void start(long elapsed) {
        handler.removeCallbacks(tick);
        startedAt = SystemClock.elapsedRealtime() - elapsed;
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void release() {
        stop();
        synchronized (LiveDurationManager.class) {
            instance = null;
        }
    }
}
