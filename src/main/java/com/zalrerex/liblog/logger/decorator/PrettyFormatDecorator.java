/*
 * Writes each message to logcat under one fixed tag, prefixed with the file and line of the first
 * stack frame outside the library; instances come only from the builder.
 */
package com.zalrerex.liblog.logger.decorator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalrerex.liblog.CourseInfo;

/**
 * Format logs for logcat: the message after the file and line that logged it.
 */
public class PrettyFormatDecorator extends AbstactFormatDecorator {
    private static final String TAG = "ZalreRexLogger";

    private PrettyFormatDecorator() {
    }

    /**
     * The priority is an android.util.Log level.
     */
    @Override
    public void log(int priority, @Nullable CourseInfo courseInfo, @NonNull String message) {
        StackTraceElement element = getStackTraceElement();
        Log.println(priority, TAG, "(" + element.getFileName() + ":" + element.getLineNumber() + ") " + message);
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        @NonNull
        public PrettyFormatDecorator build() {
            return new PrettyFormatDecorator();
        }
    }
}
