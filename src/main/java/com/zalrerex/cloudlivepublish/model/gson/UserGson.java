package com.zalrerex.cloudlivepublish.model.gson;

import com.zalrerex.cloudlivepublish.model.bean.UserBean;

/**
 * The login reply: code 0 and the user, or a code and message.
 */
public class UserGson {
    public int code;
    public String msg;
    public UserBean data;
}
