package com.zalrerex.cloudlivepublish.model.bean;

import com.google.gson.Gson;

/**
 * The class's init data: its action ("start" while it runs), its start time in seconds and the
 * last page command (step, a t=51 command as JSON).
 */
public class InitDataBean {
    private String action;
    public long startTime;
    private String step;

    public static InitDataBean objectFromData(String data) {
        return new Gson().fromJson(data, InitDataBean.class);
    }

    public String getAction() {
        return action;
    }
}
