package com.zalrerex.cloudlivepublish.model.bean;

/**
 * A file the server holds: its id, its key (the MD5 of its content) and the URL of the stored
 * file; localPath is the local file it was uploaded from.
 */
public class UploadDocDataBean {
    public String id;
    public String key;
    public String origin;
    public String localPath;

    public String getKey() {
        return key;
    }
}
