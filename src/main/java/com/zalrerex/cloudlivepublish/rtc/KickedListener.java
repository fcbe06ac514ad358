/*
 * Forwards the socket "zhubo:kicked" event to the presenter's callback handler as code 21, which
 * LiveCallbackHandler delivers as onKickZhubo.
 */
package com.zalrerex.cloudlivepublish.rtc;

import io.socket.emitter.Emitter;

class KickedListener implements Emitter.Listener {
    private LiveRtcPresenterImpl presenter;

    KickedListener(LiveRtcPresenterImpl impl) {
        this.presenter = impl;
    }

    @Override
    public void call(Object... args) {
        if (null != presenter.callbackHandler) {
            presenter.callbackHandler.sendEmptyMessage(21);
        }
    }
}
