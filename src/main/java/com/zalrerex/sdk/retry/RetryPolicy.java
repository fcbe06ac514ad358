/*
 * Retry hooks: whether a retry is allowed, run one, or cancel a pending one.
 */
package com.zalrerex.sdk.retry;

/**
 * 重播策略
 */
public interface RetryPolicy {
    boolean canRetry();

    void retry();

    void cancel();
}
