/*
 * Maps any error from the add-course stream to createFailure(-10002) with a fixed message.
 */
package com.zalrerex.cloudlivepublish.model;

import io.reactivex.functions.Consumer;

/**
 * 新增直播的错误处理
 */
class AddCourseErrorConsumer implements Consumer<Throwable> {
    private CreateCourseModel.addCourseCallback callback;

    AddCourseErrorConsumer(CreateCourseModel.addCourseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        if(callback!=null){
            // The throwable is not passed on, so network, HTTP and parse errors all look the same
            // to the caller.
            callback.createFailure(-10002,"创建课程失败");
        }
    }
}
