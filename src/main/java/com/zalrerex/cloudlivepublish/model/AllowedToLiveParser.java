/*
 * Reads the whole response body as a string, which consumes it, and maps it with Gson onto
 * EnterCourseGson; malformed JSON throws from apply.
 */
package com.zalrerex.cloudlivepublish.model;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.model.gson.EnterCourseGson;

import io.reactivex.functions.Function;

import okhttp3.ResponseBody;

/**
 * 判断是否允许直播的解析
 */
class AllowedToLiveParser implements Function<ResponseBody, EnterCourseGson> {

    @Override
    public EnterCourseGson apply(ResponseBody responseBody) throws Exception {
        return new Gson().fromJson(responseBody.string(), EnterCourseGson.class);
    }
}
