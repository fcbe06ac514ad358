/*
 * Keeps the signed-in user across launches. login runs a LoginModel and, on success, stores the
 * user in DataRepository and as Gson JSON in a private preference file. When memory holds no user,
 * isLogin reads that file back. pendingLogin tracks the newest login so cancelLogin can cancel it.
 * logout sends a logout request, stops the heartbeat and wipes both the repository and the
 * preference file, while appExit does only the first two, so the saved user survives an exit.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.interfaces.ILogin;
import com.zalrerex.cloudlivepublish.model.BaseModel;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.LoginModel;
import com.zalrerex.cloudlivepublish.model.LogoutModel;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.common.utils.SPUtils;

public class UserManager {
    /**
     * Key and file name shared by isLogin, both login overloads and logout; changing either leaves
     * users saved under the old value unread.
     */
    static String userBeanKey = "userBean";
    static String prefFileName = "sp_userbean";
    private static UserManager instance;
    /**
     * The most recent login request still in progress, or null.
     */
    BaseModel pendingLogin;

    private UserManager() {
    }

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public void appExit() {
        // Sends the logout request with a null callback and stops the heartbeat, but leaves the
        // cached and saved user in place, so isLogin can still restore it.
        new LogoutModel().logout(null);

        CommonPresenterImpl.getInstance().stopSendHeartbeat();
    }

    /**
     * 提供外界,取消登录任务
     */
    public void cancelLogin() {
        if (pendingLogin != null) {
            pendingLogin.cancel();
            pendingLogin = null;
        }
    }

    public void destroy() {
        // Drops the pending login reference without cancelling it; clearing instance makes the
        // next getInstance build a new manager.
        pendingLogin = null;
        instance = null;
    }

    /**
     * 获取用户
     */
    public UserBean getUserInfo() {
        return DataRepository.getUser();
    }

    /**
     * 是否有开播权
     */
    public boolean hasCreateCoursePower() {
        // True only when createCoursePower equals 1; any other value is false.
        return getUserInfo() == null ? false : getUserInfo().createCoursePower == 1;
    }

    /**
     * 是否生命期限
     */
    public boolean hasPowerForLife() {
        // Bit test: powerNum 0x8001 masks to 0x8000, which is greater than 0, so true; 0x0001
        // masks to 0, so false.
        return getUserInfo() == null ? false : (getUserInfo().powerNum & 0x8000) > 0;
    }

    /**
     * 是否有rtc权限
     */
    public boolean hasPowerForRtc() {
        // Same bit test on 0x200: powerNum 0x0201 gives true, 0x0100 gives false.
        return getUserInfo() == null ? false : (getUserInfo().powerNum & 0x200) > 0;
    }

    /**
     * 是否已登录
     *
     * @param context 不可传null
     */
    public boolean isLogin(@NonNull Context context) {
        // Loads three settings into DataRepository on every call, defaulting to true, false and
        // true when nothing is saved.
        DataRepository.isOpenDraw = (boolean) SPUtils.get(context, DataRepository.SP_NAME, DataRepository.SP_ISOPENDRAW_KEY, true);
        DataRepository.isSkinBlur = (boolean) SPUtils.get(context, DataRepository.SP_NAME, DataRepository.SP_ISOPENSKINBLUR_KEY, false);
        DataRepository.isUploadAuto = (boolean) SPUtils.get(context, DataRepository.SP_NAME, DataRepository.SP_ISUPLOADAUTO_KEY, true);

        // 获取登录用户
        UserBean user = getUserInfo();
        if (user == null) {
            // Consulted only when DataRepository holds no user, for example after a restart. A
            // parsed user is cached, so later calls skip the file.
            SharedPreferences sp = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
            String userJson = sp.getString(userBeanKey, "");
            if (!TextUtils.isEmpty(userJson)) {
                user = UserBean.objectFromData(userJson);
                DataRepository.setUser(user);
            }
        }

        // A user without defaultAvatar counts as not logged in, even though it stays cached.
        return user != null && user.defaultAvatar != null;
    }

    /**
     * 提供外界，用户体验key方式登录
     *
     * @param context  上下文
     * @param key      key
     */
    public void login(@NonNull final Context context, String key, final ILogin.LoginCallback callback) {
        final LoginModel model = new LoginModel();
        // Set before the request so cancelLogin can reach it. A second login replaces it without
        // cancelling the first.
        pendingLogin = model;
        model.login(key, new LoginModel.LoginCallback() {
            @Override
            public void loginFail(int code, String msg) {
                // Clears pendingLogin only if no newer login has taken its place, so an older
                // reply cannot wipe a newer pending login.
                if (pendingLogin == model) {
                    pendingLogin = null;
                }
                if (callback != null) {
                    callback.onLoginFail(code, msg);
                }
            }

            @Override
            public void loginSuccess(UserBean user) {
                if (pendingLogin == model) {
                    pendingLogin = null;
                }
                DataRepository.setUser(user);
                SharedPreferences sp = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Saves the repository's copy of the user, just set above; commit writes
                // synchronously on the callback's thread.
                editor.putString(userBeanKey, new Gson().toJson(DataRepository.getUser()));
                editor.commit();
                if (callback != null) {
                    callback.onLoginSuccess(user);
                }
            }
        });
    }

    /**
     * 提供外界，用户体验key+send方式登录
     *
     * @param context  上下文
     * @param key      key
     */
    public void login(@NonNull final Context context, String key, String sendToken, final ILogin.LoginCallback callback) {
        final LoginModel model = new LoginModel();
        pendingLogin = model;
        // Same flow as the key-only overload, with sendToken also passed to the model.
        model.login(key, sendToken, new LoginModel.LoginCallback() {
            @Override
            public void loginFail(int code, String msg) {
                if (pendingLogin == model) {
                    pendingLogin = null;
                }
                if (callback != null) {
                    callback.onLoginFail(code, msg);
                }
            }

            @Override
            public void loginSuccess(UserBean user) {
                if (pendingLogin == model) {
                    pendingLogin = null;
                }
                DataRepository.setUser(user);
                SharedPreferences sp = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(userBeanKey, new Gson().toJson(DataRepository.getUser()));
                editor.commit();
                if (callback != null) {
                    callback.onLoginSuccess(user);
                }
            }
        });
    }

    /**
     * 退出登录：清空本地数据
     */
    public void logout(@NonNull Context context) {
        new LogoutModel().logout(null);
        CommonPresenterImpl.getInstance().stopSendHeartbeat();
        // Clears the in-memory user and then the saved copy, so isLogin has nothing left to
        // reload.
        DataRepository.clear();

        SharedPreferences sp = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in this preference file, not only the user entry.
        editor.clear();
        editor.commit();
    }
}
