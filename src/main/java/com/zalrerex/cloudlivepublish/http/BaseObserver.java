package com.zalrerex.cloudlivepublish.http;

/**
 * The observer of the SDK's requests: the log library's, which keeps each subscription until its
 * stream ends.
 */
public abstract class BaseObserver<T> extends com.zalrerex.liblog.net.BaseObserver<T> {
}
