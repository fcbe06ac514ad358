/*
 * Turns the raw add-course response into a call on addCourseCallback: a JSON code of 0 means
 * success, and any other code means failure with the server's message.
 */
package com.zalrerex.cloudlivepublish.model;

import android.text.TextUtils;

import io.reactivex.functions.Consumer;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 新增直播的结果处理
 */
class AddCourseConsumer implements Consumer<ResponseBody> {
    private CreateCourseModel.addCourseCallback callback;

    AddCourseConsumer(CreateCourseModel.addCourseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(ResponseBody responseBody) throws Exception {
        // string() reads the whole body. If the body is not valid JSON, the exception thrown here
        // is routed by RxJava to AddCourseErrorConsumer.
        String result = responseBody.string();
        JSONObject jsonObject = new JSONObject(result);
        // optInt returns 0 when "code" is absent, so a body with no code counts as success.
        int code = jsonObject.optInt("code");
        if(callback!=null){
            if(code!=0){
                String msg = jsonObject.optString("msg");
                // An empty or missing msg falls back to the fixed failure text, so the error
                // string is never empty.
                if(TextUtils.isEmpty(msg)){
                    msg = "创建课程失败";
                }
                callback.createFailure(code,msg);
            }else{
                callback.createSuccess();
            }
        }
    }
}
