/*
 * Declares answering a stage invite with a status, reporting through a callback.
 */
package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.event.Callback;

/**
 * 回应上讲台邀请
 */
public interface IInviteRespond {
    void respondInvite(String status, Callback callback);
}
