package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.model.CourseModel;

/**
 * The teacher may go live: the start command is sent; otherwise the start fails (18).
 */
class LiveRtcPresenterImpl$1 implements CourseModel.checkAllowedToLiveCallback {
    LiveRtcPresenterImpl presenter;

    LiveRtcPresenterImpl$1(LiveRtcPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onAllowed() {
        CmdSender.getInstance().startLive(new LiveRtcPresenterImpl$1$1(this));
    }

    @Override
    public void onNotAllowed(int code, String error) {
        presenter.sendHandlerMessage(18, error);
    }
}
