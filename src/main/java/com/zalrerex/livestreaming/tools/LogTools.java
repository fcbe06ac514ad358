/*
 * Sends debug and error messages to Android's log under one tag; String.valueOf logs a null
 * message as "null".
 */
package com.zalrerex.livestreaming.tools;

import android.util.Log;

/**
 * The streaming pipeline's log.
 */
public class LogTools {
    private static final String TAG = "livestreaming";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
