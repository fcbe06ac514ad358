package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.model.CourseModel;

/**
 * The teacher may go live: the start command is sent; otherwise the start fails (18).
 */
class StartLiveCheckCallback implements CourseModel.checkAllowedToLiveCallback {
    LiveRtcPresenterImpl presenter;

    StartLiveCheckCallback(LiveRtcPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onAllowed() {
        CmdSender.getInstance().startLive(new StartLiveResultCallback(this));
    }

    @Override
    public void onNotAllowed(int code, String error) {
        presenter.sendHandlerMessage(18, error);
    }
}
