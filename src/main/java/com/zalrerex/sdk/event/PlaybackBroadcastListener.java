package com.zalrerex.sdk.event;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 回放广播: the broadcasts that play time passes, one at a time or, after a seek, several at once.
 */
public interface PlaybackBroadcastListener {
    void onBroadcast(JSONObject msg);

    void onBroadcastArray(JSONArray msgs);
}
