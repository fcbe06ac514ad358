/*
 * Handles the RtcManager init result. On success it restores a live session already under way when
 * the stored init data's action is "start": it marks living, loads recovery data, joins the
 * channel, sets the live start time, restarts the heartbeat, restores camera and apply-list state,
 * resumes whiteboard commands, resumes the duration timer from the elapsed time, and posts code
 * 17.
 */
package com.zalrerex.cloudlivepublish.rtc;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.duration.LiveDurationManager;
import com.zalrerex.cloudlivepublish.model.bean.InitDataBean;
import com.zalrerex.cloudlivepublish.model.bean.LiveInitInfo;
import com.zalrerex.cloudlivepublish.model.bean.UserCameraInfo;

class RtcStartCallback implements RtcController.RtcCallback {
    private LiveRtcPresenterImpl presenter;

    RtcStartCallback(LiveRtcPresenterImpl impl) {
        this.presenter = impl;
    }

    @Override
    public void onFail(int errType, String msg) {
        // errType is used directly as the handler code, so only values 17 to 21 reach the live
        // listener.
        this.presenter.sendHandlerMessage(errType, msg);
    }

    @Override
    public void onSuccess() {
        LiveInitInfo initInfo = this.presenter.initInfo;
        if (initInfo == null) {
            return;
        }
        InitDataBean initDataBean = initInfo.getInitData();
        // Without init data, or with an action other than "start", nothing is restored and no
        // message is posted.
        if (initDataBean == null || !TextUtils.equals("start", initDataBean.getAction())) {
            return;
        }
        CmdSender.getInstance();
        CmdSender.isLiving = true;

        this.presenter.living = true;
        if (this.presenter.recoverDataLoader != null) {
            //回看数据
            this.presenter.recoverDataLoader.recoverFromInitData(initInfo);
        }

        //初始化rtc流状态
        this.presenter.initRtcState();

        long time = initDataBean.startTime;
        // startTime is multiplied by 1000 before being handed on; a startTime of 1500 gives
        // 1,500,000.
        CmdSender.getInstance().initLiveTime(time * 1000);

        //心跳
        LiveRtcPresenterImpl.sendHeartbeat();
        UserCameraInfo cameraInfo = initInfo.getUserCameraInfo();
        if (null != cameraInfo) {
            // RTC counts as open for any non-empty camera status other than "stop".
            if (!TextUtils.isEmpty(cameraInfo.getStatus()) && !TextUtils.equals(cameraInfo.getStatus(), "stop") && null != this.presenter.liveInfo) {
                this.presenter.liveInfo.setRtcOpen(true);
            }
            if (null != this.presenter.rtcStreamManager) {
                this.presenter.rtcStreamManager.addApplyList(cameraInfo.getApplylist());
            }
        }

        if (this.presenter.whiteBoardPresenter != null) {
            this.presenter.whiteBoardPresenter.startSendOperateCommand();
        }

        LiveDurationManager durationManager = LiveDurationManager.getInstance();

        long startTime = initInfo == null ? 0 : initInfo.getInitData() == null ? 0 : initInfo.getInitData().startTime;
        long nowTime = initInfo == null ? 0 : initInfo.getRoomInfo() == null ? 0 : initInfo.getRoomInfo().getNowTime();
        // The duration resumes from the elapsed time: startTime 100 and nowTime 160 give (160 −
        // 100) × 1000 = 60000; a startTime of 0 starts it from 0.
        durationManager.start(startTime == 0 ? 0 : ((nowTime - startTime) * 1000));

        this.presenter.callbackHandler.sendEmptyMessage(17);
    }
}
