package com.zalrerex.livestreaming.core.listener;

/**
 * The sender's connection results, 0 for success; a write error carries the count of failed
 * writes in a row.
 */
public interface RESConnectionListener {
    void onOpenConnectionResult(int result);

    void onWriteError(int error);

    void onCloseConnectionResult(int result);
}
