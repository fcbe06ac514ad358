/*
 * Receives rtc errors as a numeric code with a message.
 */
package com.zalrerex.sdk.rtc.interfaces;

public interface OnRtcErrorListener {
    void onError(int code, String msg);
}
