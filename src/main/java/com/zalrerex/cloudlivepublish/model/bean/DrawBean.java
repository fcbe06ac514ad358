/*
 * Holds one drawing record read from a JSON string by Gson.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import com.google.gson.Gson;

import java.util.List;

public class DrawBean {

    // Field names are the JSON keys read by Gson
    public String c;
    public List<String> d;
    public int n;
    public int p;
    public long receiveTime;
    public double st;
    public int t;
    public String x;


    /**
     * Any parse exception is printed and swallowed, so a caller gets null for bad input and must
     * check for it before using the fields.
     */
    public static DrawBean objectFromData(String str) {
        DrawBean bean = null;
        try {
            bean = new Gson().fromJson(str, DrawBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }
}
