package com.zalrerex.sdk.rtc.entity;

import com.google.gson.Gson;

/**
 * 回应邀请: the invited user and the answer, "1" to accept.
 */
public class RtcRespondInviteEntity {
    public int xid;
    public String status;

    public static RtcRespondInviteEntity parseData(String json) {
        return new Gson().fromJson(json, RtcRespondInviteEntity.class);
    }
}
