package com.zalrerex.liblog;

/**
 * One entry as it goes to the server (the field names are the JSON names).
 */
public class LogInfo {
    public int channel;
    public int level;
    public String className;
    public String func;
    public int line;
    public String content;
    /**
     * Seconds since the epoch.
     */
    public long timestamp;
    public String sdkVersion;
    public String appVersion;
    public String uuid;
    public String appName;
    public String userID;
    public String cid;
    public int rid;
    public int pid;
}
