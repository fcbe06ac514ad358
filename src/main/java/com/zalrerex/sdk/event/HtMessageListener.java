package com.zalrerex.sdk.event;

import org.json.JSONObject;

/**
 * A room event's data, for HtSdk.on.
 */
public interface HtMessageListener {
    void receiveBroadcast(JSONObject data);
}
