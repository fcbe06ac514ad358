/*
 * A sink that receives a priority, an optional tag and a non-null message.
 */
package com.zalrerex.liblog.logger.strategy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Where formatted entries go.
 */
public interface LogStrategy {
    void log(int priority, @Nullable String tag, @NonNull String message);
}
