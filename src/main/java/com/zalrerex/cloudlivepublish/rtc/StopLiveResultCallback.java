/*
 * Handles the server's stop-live result. On success it clears live state, stops whiteboard
 * commands, recovery data and the duration timer, restarts heartbeat timing, leaves RTC, ends the
 * dispose-time loop, resets media and posts code 19. On failure it posts code 20.
 */
package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.duration.LiveDurationManager;
import com.zalrerex.cloudlivepublish.whiteboard.FabicRecoverManager;

class StopLiveResultCallback implements CmdSender.StopLiveCallback {
    private LiveRtcPresenterImpl presenter;

    StopLiveResultCallback(LiveRtcPresenterImpl impl) {
        this.presenter = impl;
    }

    @Override
    public void stopLiveFail(String errMsg) {
        // living stays true here, so stopLive can be called again.
        this.presenter.sendHandlerMessage(20, errMsg);
    }

    @Override
    public void stopLiveSuccess() {
        this.presenter.living = false;
        if (this.presenter.liveInfo != null) {
            this.presenter.liveInfo.clear();
        }
        if (null != this.presenter.whiteBoardPresenter) {
            this.presenter.whiteBoardPresenter.stopSendOperateCommand();
        }
        FabicRecoverManager.clear();
        LiveDurationManager.getInstance().stop();
        LiveRtcPresenterImpl.sendHeartbeat();
        if (this.presenter.rtcStreamManager != null) {
            this.presenter.rtcStreamManager.leaveRtc();
        }
        // Removes every pending what-0 message, which ends the DisposeTimeHandler loop.
        this.presenter.disposeHandler.removeMessages(0);
        this.presenter.multiMediaReset();
        if (this.presenter.callbackHandler != null) {
            this.presenter.callbackHandler.sendEmptyMessage(19);
        }
    }
}
