package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.http.BaseObserver;

import okhttp3.ResponseBody;

/**
 * Ends the user's session on the server.
 */
public class LogoutModel {

    /**
     * @param observer told of the reply; null when the caller does not care
     */
    public void logout(BaseObserver<ResponseBody> observer) {
        ApiService.logout(observer != null ? observer : new BaseObserver<ResponseBody>() {
        });
    }
}
