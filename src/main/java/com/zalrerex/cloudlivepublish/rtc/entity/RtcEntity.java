package com.zalrerex.cloudlivepublish.rtc.entity;

import com.google.gson.Gson;

/**
 * The RTC channel the server gives a room: the engine's app id, the channel, its key and the
 * user's uid in it.
 */
public class RtcEntity {
    private String appID;
    private String channel;
    private String channelKey;
    private String xid;

    /** null for an empty text. */
    public static RtcEntity objectFromData(String data) {
        return new Gson().fromJson(data, RtcEntity.class);
    }

    public String getAppID() {
        return appID;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public String getXid() {
        return xid;
    }
}
