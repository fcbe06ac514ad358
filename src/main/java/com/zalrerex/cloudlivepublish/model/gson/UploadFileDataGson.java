package com.zalrerex.cloudlivepublish.model.gson;

import com.zalrerex.cloudlivepublish.model.bean.UploadDocDataBean;

/**
 * The reply to one posted file: the server's entry for it.
 */
public class UploadFileDataGson {
    public int code;
    public UploadDocDataBean data;
}
