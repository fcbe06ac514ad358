package com.zalrerex.cloudlivepublish.model.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The logged-in user, as the login call answers it. websocket holds a JSON array of socket URLs as
 * text; accessToken is the socket token of the entered course.
 */
public class UserBean implements Serializable {
    public String xid;
    public int bid;
    public String nickname;
    public String authtoken;
    public String accessToken;
    public String websocket;
    public String avatarHost;
    public DefaultAvatarBean defaultAvatar;
    public int heartbeat;
    public int createCoursePower;
    public int powerNum;

    public static UserBean objectFromData(String str) {
        return new Gson().fromJson(str, UserBean.class);
    }
}
