/*
 * OkHttp interceptor that reports failed requests as RequestResultState events on EventBus without
 * changing what the caller receives. A per-request send_log header decides whether a request is
 * reported, and the header is stripped before sending. Without that header, only URLs whose suffix
 * is php or json are reported. intercept runs on an OkHttp thread, so each event is handed to the
 * main thread through a Handler.
 */
package com.zalrerex.sdk.http.okhttp.interceptor;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrerex.sdk.event.RequestResultState;
import com.zalrerex.utils.UrlUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoadErrorStatisticalInterceptor implements Interceptor {
    /**
     * Bound to the main looper, so EventBus.post is always called on the UI thread.
     */
    private Handler mainHandler;

    public LoadErrorStatisticalInterceptor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void postError(final String url, final String errorMsg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new RequestResultState(false, url, errorMsg));
            }
        });
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        //是否需要记录错误状态
        boolean needLog = false;

        Request.Builder newBuilder = request.newBuilder();
        // When the header is present, the suffix rule is skipped. Only a first value of
        // request_error enables reporting, so a .json request tagged with any other value is not
        // reported.
        List<String> logValues = request.headers("send_log");
        URL url = request.url().url();
        String path = url.toString();

        if (logValues != null && logValues.size() > 0) {
            // removeHeader drops every send_log value, so the marker never reaches the server.
            newBuilder.removeHeader("send_log");
            request = newBuilder.build();
            needLog = "request_error".equals(logValues.get(0));
        } else {
            //判断哪些需要记录错误
            String suffix = UrlUtil.parseSuffix(path);
            if (!TextUtils.isEmpty(suffix)) {
                if (suffix.equals("php") || suffix.equals("json")) {
                    needLog = true;
                }
            }
        }

        Response response = null;
        IOException error = null;

        // A failed call is reported as "timeout", then its error goes on to the caller.
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            error = e;
        }

        // Worked cases: a 404 response posts "404", a 200 response posts nothing, and the response
        // or exception is passed on unchanged either way.
        if ((response == null || !response.isSuccessful() ) && needLog) {
            if (response == null) {
                postError(url.toString(), "timeout");
            } else {
                postError(url.toString(), String.valueOf(response.code()));
            }
        }
        if (error != null) {
            throw error;
        }

        return response;
    }
}
