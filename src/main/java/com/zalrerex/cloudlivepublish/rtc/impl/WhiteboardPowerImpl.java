package com.zalrerex.cloudlivepublish.rtc.impl;

import com.zalrerex.cloudlivepublish.rtc.interfaces.Callback;

/**
 * Gives a stage user the whiteboard draw power, or takes it back; the change comes back as the
 * room's rtc:power event (job 1 given, 2 taken).
 */
public class WhiteboardPowerImpl {

    public void give(String xid, Callback callback) {
        RtcOperatorImpl.post("power", xid, 1, callback);
    }

    public void cancel(String xid, Callback callback) {
        RtcOperatorImpl.post("power", xid, 2, callback);
    }
}
