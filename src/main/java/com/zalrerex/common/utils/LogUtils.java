/*
 * Thin wrappers over android.util.Log; d(msg) uses a fixed default tag, the others take the
 * caller's tag.
 */
package com.zalrerex.common.utils;

import android.util.Log;

/**
 * Logcat with a default tag.
 */
public class LogUtils {
    private static final String TAG = "ZalreRex";

    public static void d(String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
