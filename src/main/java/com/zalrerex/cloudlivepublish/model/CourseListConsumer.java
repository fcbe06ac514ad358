/*
 * Turns a parsed course-list reply into exactly one of the three LoadCourseCallback outcomes.
 */
package com.zalrerex.cloudlivepublish.model;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;

import io.reactivex.functions.Consumer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程列表的结果处理: a code other than 0 fails with the server's code and message, an empty data
 * list means no courses.
 */
class CourseListConsumer implements Consumer<JSONObject> {
    private CourseModel.LoadCourseCallback callback;

    CourseListConsumer(CourseModel.LoadCourseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(JSONObject jsonObject) throws Exception {
        // A missing code reads as -1, so a reply without a code counts as a failure, not a
        // success.
        int code = jsonObject.optInt("code", -1);
        // A data value that is absent or not an array reads as null and ends up as no courses.
        JSONArray data = jsonObject.optJSONArray("data");
        if (code != 0) {
            // The fallback text is used only when the msg key is missing. The callback must be
            // non-null, since it is not checked.
            callback.onDataLoadFail(code, jsonObject.optString("msg", "加载课程失败"));
        } else if (data == null || data.length() == 0) {
            callback.onDataNotAvailable();
        } else {
            // Gson maps the array to CourseBean[]. Arrays.asList wraps it in a fixed-size list, so
            // callers cannot add or remove items.
            callback.onDataLoaded(Arrays.asList(new Gson().fromJson(data.toString(), CourseBean[].class)));
        }
    }
}
