/*
 * Reports any error in loading the course list as -10002 with the throwable's message, which may
 * be null; the callback must be non-null.
 */
package com.zalrerex.cloudlivepublish.model;

import io.reactivex.functions.Consumer;

/**
 * 课程列表的错误处理
 */
class CourseListErrorConsumer implements Consumer<Throwable> {
    private CourseModel.LoadCourseCallback callback;

    CourseListErrorConsumer(CourseModel.LoadCourseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        callback.onDataLoadFail(-10002, throwable.getMessage());
    }
}
