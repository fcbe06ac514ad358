/*
 * Turns the parsed allowed-to-live response into either onAllowed or onNotAllowed on the caller's
 * callback.
 */
package com.zalrerex.cloudlivepublish.model;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.model.gson.EnterCourseGson;

import io.reactivex.functions.Consumer;

/**
 * 判断是否允许直播的结果处理
 */
class AllowedToLiveConsumer implements Consumer<EnterCourseGson> {
    private CourseModel.checkAllowedToLiveCallback callback;

    AllowedToLiveConsumer(CourseModel.checkAllowedToLiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(EnterCourseGson result) throws Exception {
        if (callback != null) {
            if (result == null) {
                // A null result gets -10002, the same code the error consumer uses.
                callback.onNotAllowed(-10002, "进入直播失败");
            } else {
                if (result.code != 0) {
                    // A nonzero server code passes through unchanged. For example, code 3 with msg
                    // "" gives onNotAllowed(3, "进入直播失败").
                    callback.onNotAllowed(result.code, TextUtils.isEmpty(result.msg) ? "进入直播失败" : result.msg);
                } else {
                    callback.onAllowed();
                }
            }
        }
    }
}
