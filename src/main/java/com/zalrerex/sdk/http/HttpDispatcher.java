/*
 * Sends form-encoded POSTs, built from the base URL plus a path, through one lazily built
 * OkHttpClient, and hands each outcome back through HandlerUtils.runOnUiThread. The three entry
 * points differ in what they hand on. postForReply gives the parsed reply whatever its code. post
 * gives only the data of a code-0 reply and turns anything else into an error string. send gives
 * the raw body to an Rx-style observer. All of them share the request builder, and the two
 * Callback-based ones share reply.
 */
package com.zalrerex.sdk.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrerex.common.utils.HandlerUtils;
import com.zalrerex.sdk.draw.DrawRequest;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.okhttp.interceptor.CommonInterceptor;
import com.zalrerex.sdk.http.okhttp.interceptor.LoadErrorStatisticalInterceptor;
import com.zalrerex.sdk.http.okhttp.interceptor.RetryAndChangeIpInterceptor;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The SDK's HTTP client. Requests go to the SDK server (setting zalrerex.sdk.url), which answers
 * {code, msg, data}; code 0 is success. Callbacks run on the main thread.
 */
public class HttpDispatcher {
    /**
     * volatile lets the double-checked init in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile HttpDispatcher instance;
    private final OkHttpClient client;

    private HttpDispatcher() {
        // Interceptors run in the order they are added: CommonInterceptor first, then
        // LoadErrorStatisticalInterceptor, then RetryAndChangeIpInterceptor.
        client = new OkHttpClient.Builder()
                .addInterceptor(new CommonInterceptor(System.getProperty("http.agent")))
                .addInterceptor(new LoadErrorStatisticalInterceptor())
                .addInterceptor(new RetryAndChangeIpInterceptor(null))
                .build();
    }

    public static HttpDispatcher getInstance() {
        // The first check skips the lock once the instance exists; the second, under the lock,
        // keeps two racing threads from both building one.
        if (instance == null) {
            synchronized (HttpDispatcher.class) {
                if (instance == null) {
                    instance = new HttpDispatcher();
                }
            }
        }
        return instance;
    }

    public static String baseUrl() {
        // The system property overrides the built-in host; the path is appended as is, so it must
        // start with a slash.
        return System.getProperty("zalrerex.sdk.url", "https://open.sdk-host.example");
    }

    /**
     * Posts the form to the path and hands the whole reply {code, msg, data} on, whatever its code.
     */
    public void postForReply(String path, Map<String, String> form, final Callback<JsonElement> callback) {
        client.newCall(request(path, form)).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getMessage may be null; String.valueOf turns that into the text "null", so reply
                // still sees a non-null error and calls failed.
                reply(callback, null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any parse failure, such as an empty or non-JSON body, falls to the catch and
                    // is reported by HTTP status, e.g. "code 502".
                    reply(callback, JsonParser.parseString(response.body().string()), null);
                } catch (Exception e) {
                    reply(callback, null, "code " + response.code());
                } finally {
                    // Closing in finally frees the connection on every path.
                    response.close();
                }
            }
        });
    }

    /**
     * Posts the form to the path and hands the reply's data on.
     */
    public void post(String path, Map<String, String> form, final Callback<JsonElement> callback) {
        client.newCall(request(path, form)).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reply(callback, null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // A reply without code, or with any code but 0, fails; e.g. {code:1,
                    // msg:"expired"} yields the error "expired", and without msg the HTTP status
                    // is used, e.g. "code 200".
                    if (reply.has("code") && reply.get("code").getAsInt() == 0) {
                        // If data is absent, get returns null, and the callback gets
                        // success(null).
                        reply(callback, reply.get("data"), null);
                    } else {
                        reply(callback, null, reply.has("msg") ? reply.get("msg").getAsString() : "code " + response.code());
                    }
                } catch (Exception e) {
                    // Also catches a body that is not an object and a code that is not a number.
                    reply(callback, null, "code " + response.code());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Uploads a stroke of the user's to the room's whiteboard.
     */
    public void execute(DrawRequest request) {
        Map<String, String> form = new LinkedHashMap<>();
        // Reads the token set through ContextHolder.setToken; request sends a null token as an
        // empty field.
        form.put("access_token", ContextHolder.token);
        form.put("cmd", request.getDrawJson());
        send("/cloudlive/rtc/cmd", form, request.getObserver());
    }

    /**
     * Posts the form to the path and hands the whole reply body to the observer.
     */
    void send(String path, Map<String, String> form, final BaseResponseObserver<ResponseBody> observer) {
        client.newCall(request(path, form)).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        observer.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read fully here, on OkHttp's thread, and rewrapped in memory, so
                    // the observer can still read it after response.close runs in finally.
                    final ResponseBody body = ResponseBody.create(response.body().contentType(), response.body().bytes());
                    HandlerUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            observer.onNext(body);
                            observer.onComplete();
                        }
                    });
                } catch (IOException e) {
                    // A read failure takes the same main-thread onError path as a network failure.
                    onFailure(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static Request request(String path, Map<String, String> form) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Null values are sent as empty strings.
            body.add(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        return new Request.Builder().url(baseUrl() + path).post(body.build()).build();
    }

    private static void reply(final Callback<JsonElement> callback, final JsonElement data, final String error) {
        HandlerUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null error means success, so success can arrive with null data, and callbacks
                // must allow it.
                if (error == null) {
                    callback.success(data);
                } else {
                    callback.failed(error);
                }
            }
        });
    }
}
