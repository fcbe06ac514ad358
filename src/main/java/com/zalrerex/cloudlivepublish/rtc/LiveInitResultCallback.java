/*
 * Handles the result of the live-init request made during a status check, reaching the presenter
 * through the enclosing LiveStatusCheckCallback's presenter field. On success it stores the init
 * data and starts RTC with the presenter's context, token, camera info and room stream mode. On
 * failure it reports code 18.
 */
package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.model.LiveInfo;
import com.zalrerex.cloudlivepublish.model.LiveInitModel;
import com.zalrerex.cloudlivepublish.model.bean.LiveInitInfo;
import com.zalrerex.cloudlivepublish.model.bean.UserCameraInfo;

class LiveInitResultCallback implements LiveInitModel.OnLiveInitCallback {
    private LiveStatusCheckCallback outer;

    LiveInitResultCallback(LiveStatusCheckCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onInitFail(int errCode, String errMsg) {
        // Clears living so that a later startLive call is not ignored.
        outer.presenter.living = false;
        outer.presenter.sendHandlerMessage(18, errMsg);
    }

    @Override
    public void onInitSuccess(LiveInitInfo initInfo) {
        if (null == initInfo) {
            outer.presenter.sendHandlerMessage(18, "init data fail");
            return;
        }

        outer.presenter.initInfo = initInfo;

        // refresh and onDestroy set liveInfo to null, so it is rebuilt here before
        // RtcStartCallback writes to it.
        if (null == outer.presenter.liveInfo) {
            outer.presenter.liveInfo = new LiveInfo();
        }

        UserCameraInfo cameraData = initInfo.getUserCameraInfo();
        int streamMode = initInfo.getRoomInfo().getStreamMode();
        // With no camera info RTC is not started and no listener message is sent, so the listener
        // hears nothing for this init.
        if (null != cameraData) {
            if (null != outer.presenter.rtcStreamManager) {
                outer.presenter.rtcStreamManager.startRtc(outer.presenter.context, outer.presenter.token, cameraData, streamMode);
            }
        }
    }
}
