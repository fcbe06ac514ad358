/*
 * Singleton that runs callbacks on the main thread. post hands each runnable to an Executor whose
 * execute posts it to a Handler on the main Looper, so it runs there later, in posting order.
 */
package com.zalrerex.livestreaming.client;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 回调执行时，抛到UI线程
 */
public class CallbackDelivery {
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static CallbackDelivery instance = null;

    private CallbackDelivery() {
    }

    public static CallbackDelivery getInstance() {
        if (instance == null) {
            instance = new CallbackDelivery();
        }
        return instance;
    }

    private final Executor executor = new Executor() {
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
