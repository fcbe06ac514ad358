package com.zalrerex.sdk.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * The SDK's request context: the application and the room's access token, and the stage
 * requests made with them. The server answers those with {code, msg}, code 0 for success.
 */
public final class ContextHolder {
    private static Context context;
    static String token;

    public static void init(Context context) {
        ContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void setToken(String accessToken) {
        token = accessToken;
    }

    /**
     * @param command apply, cancel, down or media
     * @param job     for media: 1 open video, 2 close video, 3 open audio, 4 close audio; else -1
     */
    public static void sendRtcOperation(String command, int job, BaseResponseObserver<ResponseBody> observer) {
        Map<String, String> form = form(command);
        form.put("job", String.valueOf(job));
        HttpDispatcher.getInstance().send("/room/rtc.php", form, observer);
    }

    /**
     * @param status the answer to the teacher's invite, "1" to accept
     */
    public static void sendRtcResponse(String command, String status, BaseResponseObserver<ResponseBody> observer) {
        Map<String, String> form = form(command);
        form.put("status", status);
        HttpDispatcher.getInstance().send("/room/rtc.php", form, observer);
    }

    private static Map<String, String> form(String command) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("access_token", token);
        form.put("command", command);
        return form;
    }
}
