/*
 * Fetches the logging settings for an access token: the token is posted through LogApiService, the
 * response body is parsed with Gson into a LogConfig for success, and any read, parse or network
 * error reaches failed as its text.
 */
package com.zalrerex.liblog;

import com.google.gson.Gson;
import com.zalrerex.liblog.interfaces.Callback;
import com.zalrerex.liblog.net.BaseObserver;
import com.zalrerex.liblog.net.LogApiService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Asks the log config server for the settings of an access token. The server's address is the
 * setting zalrerex.logconfig.url.
 */
public class LogConfigLoader {
    private static final String CONFIG_URL = "http://logs.example/log/config";

    /**
     * The callback runs on the main thread.
     */
    public void loadLogConfig(String logToken, final Callback<LogConfig> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", logToken);
        // The system property, when set, replaces the built-in address.
        LogApiService.postRequestIgnoreProxy(System.getProperty("zalrerex.logconfig.url", CONFIG_URL), params, new BaseObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody response) {
                try {
                    // string() reads and closes the body, so it is read once; a malformed body
                    // makes Gson throw a RuntimeException, caught below.
                    callback.success(new Gson().fromJson(response.string(), LogConfig.class));
                } catch (IOException | RuntimeException e) {
                    callback.failed(String.valueOf(e));
                }
            }

            @Override
            public void onError(Throwable e) {
                // The base observer's handling runs before the caller is told.
                super.onError(e);
                callback.failed(String.valueOf(e));
            }
        });
    }
}
