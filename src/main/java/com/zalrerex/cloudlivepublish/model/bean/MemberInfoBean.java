package com.zalrerex.cloudlivepublish.model.bean;

import com.google.gson.Gson;

/**
 * A member of the live room. avatarKey is 1 when the member shows an own avatar.
 */
public class MemberInfoBean {
    public String uid;
    public String role;
    public String avatar;
    public int avatarKey;
    public int xid;

    public static MemberInfoBean objectFromData(String str) {
        return new Gson().fromJson(str, MemberInfoBean.class);
    }
}
