/*
 * Sends log messages toward a server once a remote configuration has been fetched for a non-empty
 * token. The constructor asks LogConfigLoader for a LogConfig. On success the config gets queue
 * defaults, may replace the shared LogConsts.URL with its serverUrl, and becomes the config of a
 * new ServerFormatDecorator that log forwards to. Until success runs, isLoggable returns false and
 * log does nothing. release turns logging off and releases the decorator.
 */
package com.zalrerex.liblog.logger.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalrerex.liblog.CourseInfo;
import com.zalrerex.liblog.LogConfig;
import com.zalrerex.liblog.LogConfigLoader;
import com.zalrerex.liblog.consts.LogConsts;
import com.zalrerex.liblog.interfaces.Callback;
import com.zalrerex.liblog.interfaces.ILifeStyle;
import com.zalrerex.liblog.logger.decorator.FormatDecorator;
import com.zalrerex.liblog.logger.decorator.ServerFormatDecorator;

/**
 * This is used for Server logs.
 */
public class ServerLogAdapter implements LogAdapter, ILifeStyle {
    private FormatDecorator formatDecorator;
    private LogConfig logConfig;

    /**
     * Set only by the loader callbacks and cleared by release; an empty token leaves it false, so
     * isLoggable stays false for that instance.
     */
    private boolean isSuccess;

    public ServerLogAdapter(String logToken) {
        if (TextUtils.isEmpty(logToken)) {
            isSuccess = false;
            return;
        }
        new LogConfigLoader().loadLogConfig(logToken, new Callback<LogConfig>() {
            @Override
            public void success(LogConfig result) {
                isSuccess = true;
                // When the config's enable is not 1, logConfig becomes null here, so isLoggable is
                // false and the decorator built below drops every message.
                logConfig = setDefaultServerLogConfig(result);
                // Must follow the assignment above because it reads logConfig; it changes the URL
                // shared through LogConsts for the whole process.
                setURLForServer();
                formatDecorator = ServerFormatDecorator
                        .newBuilder()
                        .logConfig(logConfig)
                        .build();
            }

            @Override
            public void failed(String failed) {
                isSuccess = false;
            }
        });
    }

    private void setURLForServer() {
        if (logConfig == null || logConfig.handlerConfig == null) {
            return;
        }
        if (!TextUtils.isEmpty(logConfig.handlerConfig.serverUrl)) {
            LogConsts.URL = logConfig.handlerConfig.serverUrl;
        }
    }

    @Override
    public int flag() {
        return 2;
    }

    /**
     * Returns null when disabled; otherwise zero queue settings become 20 entries and a queueTime
     * of 100 seconds.
     */
    private static LogConfig setDefaultServerLogConfig(LogConfig logConfig) {
        if (logConfig.enable != 1) {
            return null;
        }
        if (logConfig.handlerConfig == null) {
            logConfig.handlerConfig = new LogConfig.HandlerConfig();
        }
        logConfig.handlerConfig.queueSize = logConfig.handlerConfig.queueSize == 0 ? 20 : logConfig.handlerConfig.queueSize;
        logConfig.handlerConfig.queueTime = logConfig.handlerConfig.queueTime == 0 ? 100 : logConfig.handlerConfig.queueTime;
        return logConfig;
    }

    @Override
    public boolean isLoggable(int priority, @Nullable int tag) {
        // Example: with globalLogLevel 4, priority 3 with tag 2 passes, while priority 5 or tag 1
        // returns false.
        return isSuccess && logConfig != null && logConfig.globalLogLevel >= priority && logConfig.enable == 1 && (tag == 2 || tag == 3);
    }

    @Override
    public void log(int priority, @Nullable CourseInfo courseInfo, @NonNull String message) {
        // Null until the loader reports success, so messages logged before then are dropped.
        if (formatDecorator != null) {
            formatDecorator.log(priority, courseInfo, message);
        }
    }

    @Override
    public void release() {
        // Clearing isSuccess first makes isLoggable false before the decorator flushes its queue.
        isSuccess = false;
        if (formatDecorator != null && formatDecorator instanceof ServerFormatDecorator) {
            ((ServerFormatDecorator) formatDecorator).release();
        }
    }
}
