/*
 * Public entry point for the host's RTC features. User operations such as opening or closing audio
 * and video, up, kick and opening or closing RTC go to RtcOperatorImpl, and whiteboard power goes
 * to WhiteboardPowerImpl, each with the caller's Callback. Session state lives in an RtcController
 * built by startRtc. RtcDispatcher is built around RtcMessageRouter, which forwards signals to the
 * controller once startRtc registers it and forwards power changes to WhiteboardPowerCallback. The
 * joined flag records whether the push URL has been added.
 */
package com.zalrerex.cloudlivepublish.rtc;

import android.content.Context;

import com.zalrerex.cloudlivepublish.LiveEventDispatcher;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.LiveStreamAuthModel;
import com.zalrerex.cloudlivepublish.model.MediaConfig;
import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.model.bean.UserCameraInfo;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.impl.RtcOperatorImpl;
import com.zalrerex.cloudlivepublish.rtc.impl.WhiteboardPowerImpl;
import com.zalrerex.cloudlivepublish.rtc.interfaces.Callback;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.cloudlivepublish.rtc.sockets.RtcDispatcher;
import com.zalrerex.cloudlivepublish.whiteboard.OnWhiteboardPowerListenter;

import java.util.ArrayList;
import java.util.List;

/***
 * 暴露给外面使用的Rtc总管理类
 * 负责各功能的调度
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class RtcManager {
    // Package-private so ClearCallbackAdapter and PublishUrlCallback can reach it; null before
    // startRtc and after stopRtc.
    RtcController rtcController;
    private RtcOperatorImpl operator;
    private WhiteboardPowerImpl whiteboardPower;
    OnWhiteboardPowerListenter whiteboardListener;

    private RtcMessageRouter signalDispatcher;
    // Must be set before startRtc, since it is copied into the Builder there; setting it later
    // does not reach a controller that already exists.
    private RtcController.RtcCallback initCallback;
    private RtcDispatcher dispatcher;

    // Looked up once, here; PublishUrlCallback sends auth failures to it.
    OnRtcErrorListener errorListener;

    /**
     * 是否已添加推流地址
     */
    boolean joined = false;
    // Passed to every controller that startRtc builds.
    private OnRtcMemberListener memberListener;
    LiveStreamAuthModel authModel;

    public RtcManager(OnRtcMemberListener memberListener) {
        this.memberListener = memberListener;
        operator = new RtcOperatorImpl();
        whiteboardPower = new WhiteboardPowerImpl();
        authModel = new LiveStreamAuthModel();
        signalDispatcher = new RtcMessageRouter();
        // Field initializers, including powerCallback and joinListener declared further down, run
        // before this constructor body, so both are already set here.
        signalDispatcher.setPowerListener(powerCallback);
        dispatcher = new RtcDispatcher(signalDispatcher);
        errorListener = (OnRtcErrorListener) LiveEventDispatcher.getInstance().getListener(4099);

    }

    /**
     * 鉴权推流地址，成功后添加到Rtc推流
     */
    void authPublishStream() {
        // With no media config, an empty URL is sent for auth. The result comes back in
        // PublishUrlCallback, which adds the URL to the engine and sets joined.
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        authModel.liveStreamAuth(mediaConfig == null ? "" : mediaConfig.getRtmpPushUrl(), new PublishUrlCallback(this));
    }


    public final void joinChannel() {
        if (rtcController != null) {
            rtcController.joinChannel();
        }
    }

    /**
     * 关闭视频
     */
    public final void closeVideo(int xid, Callback<String> callback) {
        if (operator != null) {
            operator.closeVideo(xid, callback);
        }
    }

    /**
     * 启动RTC
     *
     * @param cameraInfo 初始化主播信息
     */
    public final void startRtc(Context context, String channelId, UserCameraInfo cameraInfo, int layoutMode) {
        // Does nothing if cameraInfo is null or a controller already exists, so repeated calls
        // keep the first session until stopRtc.
        if (cameraInfo != null && rtcController == null) {
            rtcController = new RtcController.Builder(context)
                    .setChannelId(channelId)
                    .setVideoProfile(cameraInfo.getVideoProfile())
                    .setUserMap(cameraInfo.getUpUserEntityHashMap())
                    .setMemberListener(memberListener)
                    .setJoinChannelListener(joinListener)
                    .setCallback(initCallback)
                    .setLayoutMode(layoutMode)
                    .build(cameraInfo.getZhuboEntity());
            // Until these are set, signal and media messages that reach the router are dropped.
            signalDispatcher.setSignalListener(rtcController);
            signalDispatcher.setMediaListener(rtcController);
        }
    }

    public final void setInitCallback(RtcController.RtcCallback initCallback) {
        this.initCallback = initCallback;
    }

    /***
     * 开启Rtc
     */
    public final void openRtc(Callback<String> callback) {
        if (operator != null) {
            operator.openRtc(callback);
        }
    }

    public final void setWhiteboardPowerListener(OnWhiteboardPowerListenter whiteboardPowerListener) {
        this.whiteboardListener = whiteboardPowerListener;
    }

    public final void setExtraInfo(String extraInfo) {
        // Ignored until the push URL has been added, because the extra info is sent inside the
        // transcoding config.
        if (rtcController != null && joined) {
            rtcController.setUserConfigExtraInfo(extraInfo);
        }
    }

    public final void addApplyList(List<RtcApplyEntity> list) {
        if (list != null && !list.isEmpty()) {
            if (rtcController != null) {
                rtcController.addApplyList(list);
            }
        }
    }


    public final List<RtcUserEntity> getRtcUserList() {
        if (rtcController == null) {
            return new ArrayList<>();
        } else {
            return rtcController.getRtcUserEntityList();
        }
    }

    /***
     * 关闭RTC
     */
    public final void closeRtc(Callback<String> callback) {
        if (operator != null) {
            // Wrapped so that success also clears the controller's users on the mic before the
            // caller is told.
            operator.closeRtc(new ClearCallbackAdapter(this, callback));
        }

    }

    public final void openVideo(int xid, Callback<String> callback) {
        if (operator != null) {
            operator.openVideo(xid, callback);
        }
    }

    public final List<RtcApplyEntity> getApplyList() {
        // Without a controller a new empty list is returned; otherwise it is the controller's live
        // list.
        if (rtcController == null) {
            return new ArrayList<>();
        } else {
            return rtcController.getApplyRtcList();
        }

    }


    public final void openAudio(int xid, Callback<String> callback) {
        if (operator != null) {
            operator.openAudio(xid, callback);
        }
    }

    /**
     * 切换摄像头
     */
    public final void switchCamera() {
        if (rtcController != null) {
            rtcController.switchCamera();
        }
    }

    public final void closeAudio(int xid, Callback<String> callback) {
        if (operator != null) {
            operator.closeAudio(xid, callback);
        }
    }

    /**
     * 多媒体同步
     */
    public final void multiMediaReset() {
        if (rtcController != null) {
            rtcController.multiMediaReset();
        }
    }

    /**
     * 踢人
     *
     * @param xid 要踢的用户xid
     */
    public final void kickUser(int xid, Callback<String> callback) {
        if (operator != null) {
            operator.kick(xid, callback);
        }
    }


    // Created before the constructor body and passed to each controller that startRtc builds;
    // destroy sets it to null.
    private RtcController.JoinChannelListener joinListener = new RTCJoinChannelListener(this);


    public final void leaveRtc() {
        if (rtcController != null) {
            // The publish stream and layout go first, then the caches, then the channel; the
            // engine itself is not released here.
            rtcController.removePublishStream();
            rtcController.clearRtcUserCacher();
            rtcController.leaveChanel();
            joined = false;
        }
    }


    /**
     * 上麦
     *
     * @param xid 申请上麦用户的xid
     */
    public final void upUser(int xid, Callback<String> callback) {
        if (operator != null) {
            operator.up(xid, callback);
        }

    }

    /**
     * 主动停止Rtc
     */
    public final void stopRtc() {
        leaveRtc();
        // Releasing and dropping the controller lets a later startRtc build a new one.
        if (rtcController != null) {
            rtcController.release();
        }
        rtcController = null;
    }

    /***
     * 授予白板画笔权限
     */
    public final void givePower(int xid, Callback callback) {
        if (whiteboardPower != null) {
            // The xid is sent as its decimal string, for example 25 becomes "25".
            whiteboardPower.give(String.valueOf(xid), callback);
        }

    }

    private RtcMessageRouter.PowerListener powerCallback = new WhiteboardPowerCallback(this);


    // Final teardown: releases the controller's caches and engine, destroys the RtcDispatcher and
    // cancels any pending auth request.
    public final void destroy() {
        powerCallback = null;
        joinListener = null;
        if (rtcController != null) {
            rtcController.release();
        }
        if (dispatcher != null) {
            dispatcher.destroy();
        }

        if (authModel != null) {
            authModel.cancel();
        }


    }


    public final void cancelPower(int xid, Callback callback) {
        // The xid is sent as its decimal string, as in givePower.
        if (whiteboardPower != null) {
            whiteboardPower.cancel(String.valueOf(xid), callback);
        }

    }

}
