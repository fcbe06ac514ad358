/*
 * Passes messages to a FormatDecorator after turning the library's numeric priority into an
 * android.util.Log level. By default the decorator is a PrettyFormatDecorator. As written, flag
 * returns 0 and isLoggable returns false for every input.
 */
package com.zalrerex.liblog.logger.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalrerex.liblog.CourseInfo;
import com.zalrerex.liblog.logger.Utils;
import com.zalrerex.liblog.logger.decorator.FormatDecorator;
import com.zalrerex.liblog.logger.decorator.PrettyFormatDecorator;

/**
 * This is used for Android logs.
 */
public class AndroidLogAdapter implements LogAdapter {
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;
    private static final int ASSERT = 7;

    @NonNull
    private final FormatDecorator formatDecorator;

    /**
     * The default decorator comes from PrettyFormatDecorator's builder with no options set.
     */
    public AndroidLogAdapter() {
        this.formatDecorator = PrettyFormatDecorator.newBuilder().build();
    }

    public AndroidLogAdapter(@NonNull FormatDecorator formatDecorator) {
        this.formatDecorator = Utils.checkNotNull(formatDecorator);
    }

    @Override
    public int flag() {
        return 0;
    }

    @Override
    public boolean isLoggable(int priority, @Nullable int tag) {
        return false;
    }

    // Maps the library's priority values to android.util.Log levels
    private int transfer(int flag) {
        // Unlisted priorities, such as 2 or 5, fall through to INFO; for example 1 becomes
        // Log.DEBUG and 6 becomes Log.VERBOSE.
        int status = android.util.Log.INFO;
        switch (flag) {
            case 1:
                status = android.util.Log.DEBUG;
                break;
            case 3:
                status = android.util.Log.WARN;
                break;
            case 4:
                status = android.util.Log.ERROR;
                break;
            case 6:
                status = android.util.Log.VERBOSE;
                break;
            case 7:
                status = android.util.Log.ASSERT;
                break;
        }
        return status;
    }

    @Override
    public void log(int priority, @Nullable CourseInfo courseInfo, @NonNull String message) {
        // The decorator receives the Android level, not the library priority, so priority 3
        // reaches it as Log.WARN.
        int logLevel = transfer(priority);
        formatDecorator.log(logLevel, courseInfo, message);
    }
}
