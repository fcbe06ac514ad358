/*
 * Reports any login stream error as loginFail with code -10002 and the throwable's message, which
 * may be null.
 */
package com.zalrerex.cloudlivepublish.model;

import io.reactivex.functions.Consumer;

class LoginErrorConsumer implements Consumer<Throwable> {
    private LoginModel.LoginCallback callback;

    /**
     * @param callback 回调
     */
    LoginErrorConsumer(LoginModel.LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        if (callback != null) {
            callback.loginFail(-10002, throwable.getMessage());
        }
    }
}
