package com.zalrerex.whiteboard.util;

import android.text.TextUtils;

public class StringUtil {

    /**
     * Host of an http(s) url, port included, e.g. "a.b:8080" for "http://a.b:8080/x/y.jpg".
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) return "";
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.indexOf('/', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    /**
     * Extension of the last path segment with its dot, e.g. ".jpg"; "" when there is none.
     */
    public static String getExtension(String url) {
        if (TextUtils.isEmpty(url)) return "";
        int dot = url.lastIndexOf('.');
        return dot < 0 || dot < url.lastIndexOf('/') ? "" : url.substring(dot);
    }

    public static int getInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float getFloat(String value, float defaultValue) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
