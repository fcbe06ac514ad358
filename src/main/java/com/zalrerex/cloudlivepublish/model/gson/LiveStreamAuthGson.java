package com.zalrerex.cloudlivepublish.model.gson;

import com.google.gson.Gson;

/**
 * The push authorization reply: code 0 with the URL to push to and its query.
 */
public class LiveStreamAuthGson {
    public int code;
    public String msg;
    public AuthData data;

    /**
     * null when the text is not such a reply.
     */
    public static LiveStreamAuthGson objectFromData(String str) {
        try {
            return new Gson().fromJson(str, LiveStreamAuthGson.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static class AuthData {
        public String url;
        public String query;
    }
}
