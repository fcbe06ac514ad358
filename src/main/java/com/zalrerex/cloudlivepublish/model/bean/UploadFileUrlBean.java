package com.zalrerex.cloudlivepublish.model.bean;

import java.util.HashMap;

/**
 * Where to post files, and the files the server already holds, by MD5.
 */
public class UploadFileUrlBean {
    private String post_url;
    private HashMap<String, UploadDocDataBean> urlMap;

    public String getPost_url() {
        return post_url;
    }

    public HashMap<String, UploadDocDataBean> getUrlMap() {
        return urlMap;
    }
}
