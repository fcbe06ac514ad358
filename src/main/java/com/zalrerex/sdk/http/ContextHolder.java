package com.zalrerex.sdk.http;

import android.content.Context;

/**
 * The application's context, kept for the SDK's requests.
 */
public class ContextHolder {
    private static Context context;

    public static void init(Context context) {
        ContextHolder.context = context;
    }
}
