/*
 * Interprets the parsed enter-course response. A code of 0 with a data object becomes an
 * InitCourseGson carrying a StreamSetting parsed from the same data. Anything else becomes
 * onFailure.
 */
package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.model.bean.StreamSetting;
import com.zalrerex.cloudlivepublish.model.gson.InitCourseGson;

import io.reactivex.functions.Consumer;

import org.json.JSONObject;

/**
 * 进入直播的结果处理
 */
class InitCourseConsumer implements Consumer<JSONObject> {
    private CourseModel.initCourseCallback callback;

    InitCourseConsumer(CourseModel.initCourseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(JSONObject jsonObject) throws Exception {
        if (callback != null) {
            // A missing code reads as -1 and so fails. For example, {"data":{}} gives
            // onFailure(-1, "进入直播失败").
            int code = jsonObject.optInt("code", -1);
            JSONObject data = jsonObject.optJSONObject("data");
            if (code == 0 && data != null) {
                InitCourseGson initCourseGson = InitCourseGson.objectFromData(data.toString());
                // Both objects are parsed from the same data JSON, which is non-null in this
                // branch.
                StreamSetting streamSetting = data != null ? StreamSetting.objectFromData(data.toString()) : null;
                initCourseGson.setStreamSetting(streamSetting);
                callback.onSuccess(initCourseGson);
            } else {
                // The default text is used only when msg is absent, so an empty msg string is
                // passed on as it is.
                callback.onFailure(code, jsonObject.optString("msg", "进入直播失败"));
            }
        }
    }
}
