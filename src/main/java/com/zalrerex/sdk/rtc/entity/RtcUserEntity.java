package com.zalrerex.sdk.rtc.entity;

import com.google.gson.Gson;

/**
 * 讲台上的用户, as the room's rtc events carry it.
 */
public class RtcUserEntity {
    public int xid;
    public String nickname;
    public String role;
    /**
     * Media states: 1 or 11 on, 0 or 10 off (the tens are set by the user, the others by the teacher).
     */
    public int video;
    public int audio;

    public static RtcUserEntity parseData(String json) {
        return new Gson().fromJson(json, RtcUserEntity.class);
    }
}
