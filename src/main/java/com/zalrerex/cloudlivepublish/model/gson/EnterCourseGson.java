package com.zalrerex.cloudlivepublish.model.gson;

/**
 * The reply of the check before going live: code 0 allows it.
 */
public class EnterCourseGson {
    public int code;
    public String msg;
}
