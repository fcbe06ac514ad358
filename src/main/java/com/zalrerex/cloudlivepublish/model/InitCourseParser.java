/*
 * Reads the whole response body as a string and parses it as one JSON object; any other text
 * throws JSONException.
 */
package com.zalrerex.cloudlivepublish.model;

import io.reactivex.functions.Function;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 进入直播的解析
 */
class InitCourseParser implements Function<ResponseBody, JSONObject> {

    @Override
    public JSONObject apply(ResponseBody responseBody) throws Exception {
        return new JSONObject(responseBody.string());
    }
}
