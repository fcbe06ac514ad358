/*
 * Hands back either a result of type T or an error message.
 */
package com.zalrerex.sdk.event;

public interface Callback<T> {
    void success(T result);

    void failed(String error);
}
