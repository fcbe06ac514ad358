package com.zalrerex.sdk.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrerex.sdk.http.HttpDispatcher;
import com.zalrerex.sdk.model.converter.DataConverter;

import java.util.Collections;

/**
 * 回放初始化数据: asks the SDK server for a playback's data (title, album, recorded chat,
 * questions and broadcasts, ad) by its access token.
 */
public class PreDataForPlaybackInitModel {

    public interface Callback {
        /**
         * @param result the data, as the server's JSON
         */
        void success(Object result);

        /**
         * @param code the server's code, -1 when no reply came
         */
        void failed(int code, String error);
    }

    public void initPlayback(String playBackId, DataConverter dataConverter, final Callback callback) {
        HttpDispatcher.getInstance().postForReply("/playback/init.php", Collections.singletonMap("access_token", playBackId),
                new com.zalrerex.sdk.event.Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement result) {
                        JsonObject reply = result.getAsJsonObject();
                        if (reply.get("code").getAsInt() == 0) {
                            callback.success(reply.get("data"));
                        } else {
                            callback.failed(reply.get("code").getAsInt(), reply.get("msg").getAsString());
                        }
                    }

                    @Override
                    public void failed(String error) {
                        callback.failed(-1, error);
                    }
                });
    }
}
