package com.zalrerex.cloudlivepublish.model.bean;

import java.io.Serializable;

/**
 * Default avatar URLs by role, used when a member shows no own avatar.
 */
public class DefaultAvatarBean implements Serializable {
    public String user;
    public String admin;
    public String spadmin;
}
