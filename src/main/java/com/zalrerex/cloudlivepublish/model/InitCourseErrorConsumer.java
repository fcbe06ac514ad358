/*
 * Reports any error from the enter-course stream as onFailure(-10002) with the throwable's
 * message, which can be null.
 */
package com.zalrerex.cloudlivepublish.model;

import io.reactivex.functions.Consumer;

/**
 * 进入直播的错误处理
 */
class InitCourseErrorConsumer implements Consumer<Throwable> {
    private CourseModel.initCourseCallback callback;

    InitCourseErrorConsumer(CourseModel.initCourseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        if (callback != null) {
            // Exceptions thrown inside InitCourseConsumer are also routed here by RxJava.
            callback.onFailure(-10002, throwable.getMessage());
        }
    }
}
