/*
 * Process-wide log settings: a fixed SDK version and default channel, plus mutable app identity
 * values and a server URL taken from a system property.
 */
package com.zalrerex.liblog.consts;

public class LogConsts {
    public static final String CRASH_PREFIX = "talk_fun_crash_prefix";
    public static String localDiskPath;
    public static String appVersion = "";
    public static String uuid = "";
    public static String packageName = "";
    public static String URL = System.getProperty("zalrerex.log.url", "https://log.vendor.example/stats/app.html");
    public static final String VERSION = "1.3.6";
    public static final int CHANNEL = 102;
}
