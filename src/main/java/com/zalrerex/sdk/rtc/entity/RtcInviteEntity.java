/*
 * Parses an invite event's JSON with Gson into an object holding the invited user's xid.
 */
package com.zalrerex.sdk.rtc.entity;

import com.google.gson.Gson;

/**
 * 邀请上讲台: the invited user.
 */
public class RtcInviteEntity {
    public int xid;

    public static RtcInviteEntity parseData(String json) {
        return new Gson().fromJson(json, RtcInviteEntity.class);
    }
}
