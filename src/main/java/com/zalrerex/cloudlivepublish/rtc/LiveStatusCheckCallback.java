package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.model.CourseModel;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.LiveInitModel;

/**
 * The teacher may go live: the live course's init data is loaded, which starts the RTC engine;
 * otherwise the start fails (18).
 */
class LiveStatusCheckCallback implements CourseModel.checkAllowedToLiveCallback {
    LiveRtcPresenterImpl presenter;

    LiveStatusCheckCallback(LiveRtcPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onAllowed() {
        if (presenter.liveInitModel == null) {
            presenter.liveInitModel = new LiveInitModel();
        }
        presenter.liveInitModel.init(DataRepository.getLiveCourse().courseId, new LiveInitResultCallback(this));
    }

    @Override
    public void onNotAllowed(int code, String error) {
        presenter.sendHandlerMessage(18, error);
    }
}
