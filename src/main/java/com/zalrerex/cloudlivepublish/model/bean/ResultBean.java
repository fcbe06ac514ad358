package com.zalrerex.cloudlivepublish.model.bean;

/**
 * A command reply kept as its JSON text.
 */
public class ResultBean {
    private final String json;

    public ResultBean(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
