/*
 * Reports any error from the allowed-to-live stream as onNotAllowed with code -10002.
 */
package com.zalrerex.cloudlivepublish.model;

import io.reactivex.functions.Consumer;

/**
 * 判断是否允许直播的错误处理
 */
class AllowedToLiveErrorConsumer implements Consumer<Throwable> {
    private CourseModel.checkAllowedToLiveCallback callback;

    AllowedToLiveErrorConsumer(CourseModel.checkAllowedToLiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        if (callback != null) {
            // Unlike the add-course error path, this passes on throwable.getMessage(), which can
            // be null. Exceptions thrown inside AllowedToLiveConsumer also arrive here.
            callback.onNotAllowed(-10002, throwable.getMessage());
        }
    }
}
