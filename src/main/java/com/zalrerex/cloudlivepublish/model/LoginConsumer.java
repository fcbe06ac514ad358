/*
 * Maps a parsed login response onto LoginCallback: loginSuccess only when code is 0 and data is
 * present, and loginFail in every other case.
 */
package com.zalrerex.cloudlivepublish.model;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.model.gson.UserGson;

import io.reactivex.functions.Consumer;

class LoginConsumer implements Consumer<UserGson> {
    private LoginModel.LoginCallback callback;

    /**
     * @param callback 回调
     */
    LoginConsumer(LoginModel.LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(UserGson response) throws Exception {
        if (callback == null) {
            return;
        }

        // An absent response reports -10001.
        if (response == null) {
            callback.loginFail(-10001, "登录失败");
            return;
        }

        // Code 0 with missing data also fails, reporting code 0; an empty server message is
        // replaced by the default text.
        if (response.code != 0 || response.data == null) {
            String msg = TextUtils.isEmpty(response.msg) ? "登录失败" : response.msg;
            callback.loginFail(response.code, msg);
            return;
        }

        callback.loginSuccess(response.data);
    }
}
