/*
 * Receives an RTC error as a numeric code and its message.
 */
package com.zalrerex.cloudlivepublish.rtc.interfaces;

public interface OnRtcErrorListener {
    void onError(int errCode, String errMsg);
}
