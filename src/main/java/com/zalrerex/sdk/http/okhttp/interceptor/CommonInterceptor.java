/*
 * OkHttp interceptor that stamps each outgoing request with a configured User-Agent, or forwards
 * it unchanged when the value is null or empty.
 */
package com.zalrerex.sdk.http.okhttp.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 一些通用拦截器逻辑
 */

public class CommonInterceptor implements Interceptor {

    private final String userAgent;

    public CommonInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (TextUtils.isEmpty(userAgent)) {
            return chain.proceed(chain.request());
        }
        // header() replaces any User-Agent already on the request instead of adding a second one.
        Request request = chain.request()
                .newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
