/*
 * Contract for a log sink: an int flag, a loggability check on priority and tag, and delivery of a
 * message with optional course info.
 */
package com.zalrerex.liblog.logger.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalrerex.liblog.CourseInfo;

/**
 * Log adapter
 */
public interface LogAdapter {

    int flag();

    boolean isLoggable(int priority, @Nullable int tag);

    void log(int priority, @Nullable CourseInfo courseInfo, @NonNull String message);
}
