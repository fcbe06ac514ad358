/*
 * Contract for a printer that logs a throwable under a flag and tag, optionally with course info,
 * and exposes its LogConfig.
 */
package com.zalrerex.liblog.interfaces;

import com.zalrerex.liblog.CourseInfo;
import com.zalrerex.liblog.LogConfig;

public interface ILogPrinter {
    void release();

    void log(int flag, String tag, Throwable e);

    void log(CourseInfo courseInfo, int flag, String tag, Throwable e);

    boolean isLoggable(int flag);

    LogConfig getConfig();
}
