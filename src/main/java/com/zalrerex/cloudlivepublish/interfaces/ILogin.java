package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.UserBean;

/**
 * 登录相关接口
 */
public interface ILogin {

    /**
     * code is the server's, or -10001/-10002 for an empty reply or a failed request.
     */
    interface LoginCallback {
        void onLoginFail(int code, String msg);

        void onLoginSuccess(UserBean user);
    }
}
