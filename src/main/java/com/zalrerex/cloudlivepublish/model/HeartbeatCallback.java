/*
 * Retrofit callback for heartbeat requests. It closes any reply body so the connection is freed.
 */
package com.zalrerex.cloudlivepublish.model;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 心跳包的结果: the reply is not read.
 */
class HeartbeatCallback implements Callback<ResponseBody> {

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() != null) {
            response.body().close();
        }
    }

    /**
     * Failures are dropped, with no retry or report.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
    }
}
