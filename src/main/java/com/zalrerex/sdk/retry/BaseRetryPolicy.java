/*
 * Base for retry policies that counts retries and hands the actual retry action to onRetry.
 * maxRetries is private and stays -1, so canRetry returns true whatever retryCount is.
 */
package com.zalrerex.sdk.retry;

/**
 * 重播策略基类
 */

public abstract class BaseRetryPolicy implements RetryPolicy {
    private int maxRetries = -1;
    protected int retryCount = 0;

    /**
     * 判断是否可以重播
     *
     * @return boolean
     */
    @Override
    public final boolean canRetry() {
        // 如果没有最大重复次数限制, 或者小于最大重复次数, 那么可以重播
        if (maxRetries == -1 || retryCount < maxRetries) {
            return true;
        }
        return false;
    }

    /**
     * 开始重播
     */
    @Override
    public final void retry() {
        retryCount++;
        onRetry();
    }

    /**
     * 重播实现逻辑
     */
    protected abstract void onRetry();

}
