package com.zalrerex.cloudlivepublish.interfaces;

/**
 * The result of an operation: its data on success, a code and message on failure.
 */
public interface Callback<T> {
    void onSuccess(T data);

    void onFail(int code, String message);
}
