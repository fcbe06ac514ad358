/*
 * Reads the whole response body as a string and parses it as one JSON object; any other text
 * throws JSONException.
 */
package com.zalrerex.cloudlivepublish.model;

import io.reactivex.functions.Function;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 课程列表的解析
 */
class CourseListParser implements Function<ResponseBody, JSONObject> {

    @Override
    public JSONObject apply(ResponseBody responseBody) throws Exception {
        return new JSONObject(responseBody.string());
    }
}
