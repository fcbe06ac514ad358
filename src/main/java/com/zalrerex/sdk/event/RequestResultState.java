package com.zalrerex.sdk.event;

/**
 * The outcome of an SDK request, posted on EventBus.
 */
public class RequestResultState {
    public final boolean success;
    public final String url;
    public final String errorMsg;

    public RequestResultState(boolean success, String url, String errorMsg) {
        this.success = success;
        this.url = url;
        this.errorMsg = errorMsg;
    }
}
