package com.zalrerex.cloudlivepublish.model.gson;

import com.zalrerex.cloudlivepublish.model.bean.UploadFileUrlBean;

/**
 * The reply to the upload URL request.
 */
public class UploadFileUrlGson {
    public int code;
    public UploadFileUrlBean data;
}
