/*
 * Wraps a caller's Callback so that a successful close first empties the controller's cache of
 * users on the mic and then tells the caller. Failures pass straight through.
 */
package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.rtc.interfaces.Callback;

final class ClearCallbackAdapter implements Callback {
    private Callback callback;
    private RtcManager manager;

    ClearCallbackAdapter(RtcManager rtcManager, Callback callback) {
        manager = rtcManager;
        this.callback = callback;
    }

    @Override
    public final void failed(String errorMsg) {
        if (callback != null) {
            callback.failed(errorMsg);
        }
    }

    @Override
    public final void success(Object object) {
        // The success payload must be a String: any other object fails this cast before the cache
        // is cleared or the caller is told.
        String msg = (String) object;
        if (manager.rtcController != null) {
            manager.rtcController.clearRtcUpUser();
        }
        if (callback != null) {
            callback.success(msg);
        }
    }
}
