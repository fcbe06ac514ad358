/*
 * Reports an asynchronous outcome: a typed result, or a failure message.
 */
package com.zalrerex.liblog.interfaces;

public interface Callback<T> {
    void success(T result);

    void failed(String failed);
}
