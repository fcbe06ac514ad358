package com.zalrerex.cloudlivepublish.interfaces;

/**
 * The result of an operation: a message on success, a code and message on failure.
 */
public interface Callback {
    void onSuccess(String message);

    void onFail(int code, String message);
}
