/*
 * Builds a Retrofit instance for one base URL, with a new OkHttp client on each call and RxJava 2
 * observables as the return type.
 */
package com.zalrerex.liblog.net;

import android.content.Context;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Retrofit for the log calls: a client that ignores any proxy, and RxJava observables.
 */
public class LogRetrofitGenerator {

    public static Retrofit getRetrofit(Context context, String baseUrl) {
        // Connect and read each give up after 15 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        // No converter factory is added, so endpoints must use types Retrofit handles by default,
        // such as RequestBody and ResponseBody.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
