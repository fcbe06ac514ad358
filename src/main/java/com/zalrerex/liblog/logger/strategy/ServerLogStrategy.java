/*
 * Ships log messages to a server. log() queues a task on the shared SingleThreadPool, and that
 * task wraps the message in a JSON request body and posts it through LogApiService to
 * LogConsts.URL. Priority and tag are ignored, and the reply goes to an empty BaseObserver.
 * release() shuts down the shared pool.
 */
package com.zalrerex.liblog.logger.strategy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalrerex.common.utils.SingleThreadPool;
import com.zalrerex.liblog.consts.LogConsts;
import com.zalrerex.liblog.interfaces.ILifeStyle;
import com.zalrerex.liblog.net.BaseObserver;
import com.zalrerex.liblog.net.LogApiService;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * 上报日志到服务端
 *
 */
public class ServerLogStrategy implements LogStrategy, ILifeStyle {
    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        // TextUtils.isEmpty is true for both null and "", so empty messages never queue a task.
        if (!TextUtils.isEmpty(message)) {
                SingleThreadPool.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        post(LogConsts.URL, message);
                    }
                });
        }
    }

    @Override
    public void release() {
        SingleThreadPool.getInstance().release();
    }


    /**
     * log上报
     *
     * @param url 接口地址
     * @param log log内容
     */
    private void post(String url, String log) {
        // The message string is sent as is; nothing checks that it is JSON.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), log);
        LogApiService.postRequestIgnoreProxyAndNoBody(url, requestBody, new BaseObserver<Response<Void>>() {
        });
    }
}
