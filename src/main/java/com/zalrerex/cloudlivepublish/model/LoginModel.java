/*
 * Wraps the login request in an RxJava subscription and passes its outcome to a LoginCallback,
 * through LoginConsumer for replies and LoginErrorConsumer for request errors. The key-only
 * overload delegates to the key and sendToken one. Only the latest subscription is kept for cancel
 * to dispose.
 */
package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Logs in on the io thread and answers on the main thread; cancel() drops the answer.
 */
public class LoginModel extends BaseModel {
    /**
     * Each login call overwrites this, so cancel disposes only the most recent request.
     */
    private Disposable login;

    /**
     * 用户体验key方式登录
     */
    public void login(String key, LoginCallback callback) {
        // A null sendToken goes on to ApiService.login for key-only login.
        login(key, null, callback);
    }

    /**
     * key+sendToken方式登录
     */
    public void login(String key, String sendToken, LoginCallback callback) {
        login = ApiService.login(key, sendToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoginConsumer(callback), new LoginErrorConsumer(callback));
    }

    @Override
    public void cancel() {
        // Null until the first login call, so cancel before any login only runs the base cancel.
        if (login != null) {
            login.dispose();
        }
        super.cancel();
    }

    public interface LoginCallback {
        void loginFail(int code, String msg);

        void loginSuccess(UserBean user);
    }
}
