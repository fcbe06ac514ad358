package com.zalrerex.sdk.http;

import android.content.Context;

import com.google.gson.JsonElement;
import com.zalrerex.sdk.event.Callback;

import java.util.Collections;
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
        HttpDispatcher.getInstance().send("/cloudlive/rtc/operate", form, observer);
    }

    /**
     * @param status the answer to the teacher's invite, "1" to accept
     */
    public static void sendRtcResponse(String command, String status, BaseResponseObserver<ResponseBody> observer) {
        Map<String, String> form = form(command);
        form.put("job", "-1");
        form.put("status", status);
        HttpDispatcher.getInstance().send("/cloudlive/rtc/operate", form, observer);
    }

    /**
     * The RTC channel that the user joins on stage: {appID, channel, channelKey, xid (the RTC uid)}.
     */
    public static void getRtcChannel(Callback<JsonElement> callback) {
        HttpDispatcher.getInstance().post("/cloudlive/rtc/init", Collections.singletonMap("access_token", token), callback);
    }

    private static Map<String, String> form(String command) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("access_token", token);
        form.put("command", command);
        return form;
    }
}
