/*
 * Handles the server's start-live result for the check started by startLive. On success it records
 * the media config, joins the RTC channel, starts the heartbeat, camera streaming and the
 * dispose-time loop, starts the duration timer at zero, and posts code 17. On failure it posts
 * code 18.
 */
package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.duration.LiveDurationManager;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.MediaConfig;
import com.zalrerex.cloudlivepublish.model.gson.LiveGson;

class StartLiveResultCallback implements CmdSender.StartLiveCallback<LiveGson.LiveData> {
    private StartLiveCheckCallback outer;

    StartLiveResultCallback(StartLiveCheckCallback outer) {
        this.outer = outer;
    }

    @Override
    public void startLiveFail(String errMsg) {
        outer.presenter.living = false;
        outer.presenter.sendHandlerMessage(18, errMsg);
    }

    @Override
    public void startLiveSuccess(LiveGson.LiveData data) {
        if (data == null) {
            // A null payload reports failure but leaves living unchanged.
            outer.presenter.sendHandlerMessage(18, "开始直播失败");
            return;
        }
        outer.presenter.living = true;
        DataRepository.setMediaConfig(new MediaConfig(data));
        //初始化rtc流状态
        outer.presenter.initRtcState();
        //开始发送命令
        LiveRtcPresenterImpl.sendHeartbeat();
        CmdSender.getInstance().startCameraStreaming(true);
        CmdSender.getInstance().openCamera();
        // Starts the one-second DisposeTimeHandler loop, which StopLiveResultCallback ends with
        // removeMessages(0).
        outer.presenter.disposeHandler.sendEmptyMessage(0);
        LiveDurationManager.getInstance().start(0L);
        if (null != outer.presenter.whiteBoardPresenter) {
            outer.presenter.whiteBoardPresenter.startSendOperateCommand();
        }
        outer.presenter.callbackHandler.sendEmptyMessage(17);
    }
}
