package com.zalrerex.liblog;

import com.zalrerex.liblog.consts.LogLevel;
import com.zalrerex.liblog.logger.adapter.LogAdapter;
import com.zalrerex.liblog.logger.adapter.ServerLogAdapter;

/**
 * The SDK's logger. After initServerLog, entries that the access token's config lets through go to
 * the log server in batches.
 */
public class ZalreRexLogger {
    /**
     * Tag of entries meant for every adapter; the server adapter takes tags 2 and 3.
     */
    private static final int TAG_ALL = 3;
    private static volatile LogAdapter serverLogAdapter;

    public static void initServerLog(String accessToken) {
        serverLogAdapter = new ServerLogAdapter(accessToken);
    }

    /**
     * The message is a String.format pattern when args are given.
     */
    public static void i(String message, Object... args) {
        log(LogLevel.INFO.ordinal(), args.length == 0 ? message : String.format(message, args));
    }

    public static void e(String message) {
        log(LogLevel.ERROR.ordinal(), message);
    }

    private static void log(int priority, String message) {
        LogAdapter adapter = serverLogAdapter;
        if (adapter != null && adapter.isLoggable(priority, TAG_ALL)) {
            adapter.log(priority, null, message);
        }
    }
}
