package com.zalrerex.cloudlivepublish.rtc.interfaces;

/**
 * The result of an RTC operation.
 */
public interface Callback<T> {
    void success(T t);

    void failed(String errorMsg);
}
