/*
 * Fetches the room's pull URL from the SDK server through HttpDispatcher.post, sending the token
 * from setToken as access_token. It answers the callback with the URL, or with an empty string
 * when the request fails.
 */
package com.zalrerex.sdk.http;

import com.google.gson.JsonElement;
import com.zalrerex.sdk.event.Callback;

import java.util.Collections;

/**
 * 直播拉流地址：asks the SDK server for the room's current pull URL.
 */
public class MediaUrlConfig {
    private static final MediaUrlConfig instance = new MediaUrlConfig();
    private String token;

    public interface GetUrlCallback {
        /**
         * @param rtmpUrl the pull URL, empty when none could be had
         */
        void onGetUrl(String rtmpUrl);
    }

    public static MediaUrlConfig getInstance() {
        return instance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void getUrl(final GetUrlCallback callback) {
        HttpDispatcher.getInstance().post("/room/media.php", Collections.singletonMap("access_token", token), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement data) {
                // The reply's data must be an object with a string url field.
                callback.onGetUrl(data.getAsJsonObject().get("url").getAsString());
            }

            @Override
            public void failed(String error) {
                // Network failures and non-zero server codes both come out as an empty URL, so the
                // caller can't tell them apart.
                callback.onGetUrl("");
            }
        });
    }
}
