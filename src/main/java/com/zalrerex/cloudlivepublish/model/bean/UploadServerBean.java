package com.zalrerex.cloudlivepublish.model.bean;

import android.text.TextUtils;

import com.google.gson.annotations.JsonAdapter;

/**
 * Where recorded lives are uploaded; DataRepository holds the current one. An FTP server (host,
 * port; api takes the completion form) or, when oss is set, an OSS bucket.
 */
public class UploadServerBean {
    public String host;
    public int port;
    public String api;
    public String codes;
    @JsonAdapter(OssBeanDeserializer.class)
    public OssBean oss;

    public boolean isValiable() {
        return (!TextUtils.isEmpty(host) && port > 0) || (oss != null && oss.isValiable());
    }

    /**
     * An OSS bucket with STS credentials; callback_base64 is the upload callback's parameters as
     * Base64 of a JSON map.
     */
    public static class OssBean {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public String endpoint;
        public String bucket;
        public String dir;
        public String callback_base64;

        public boolean isValiable() {
            return !TextUtils.isEmpty(accessKeyId) && !TextUtils.isEmpty(accessKeySecret)
                    && !TextUtils.isEmpty(endpoint) && !TextUtils.isEmpty(bucket);
        }
    }
}
