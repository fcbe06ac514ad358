package com.zalrerex.liblog.logger.decorator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalrerex.liblog.CourseInfo;

/**
 * Turns a message into an entry of its adapter's kind and hands it on.
 */
public interface FormatDecorator {
    void log(int priority, @Nullable CourseInfo courseInfo, @NonNull String message);
}
