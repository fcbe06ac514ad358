/*
 * Told when the RTC connection drops and when reconnecting succeeds.
 */
package com.zalrerex.cloudlivepublish.rtc.interfaces;

public interface OnRtcStatusListener {
    void onConnectionInterrupted();

    void onReConnectSuccess();
}
