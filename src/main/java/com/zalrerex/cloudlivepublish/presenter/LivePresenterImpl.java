/*
 * Runs a live broadcast session. It starts and stops the live on the server through CmdSender,
 * drives the stream presenter that owns camera and encoding, and turns stream events into listener
 * callbacks. Stream events arrive through the PublishStreamListener methods and update the shared
 * flags isLiving, reconnecting, isSwitchingConfig and streamStatus. Most of them are then posted
 * as message codes to LiveCallbackHandler, which hands them to weakly held listeners. A start
 * checks permission, calls the server, stores the returned MediaConfig and only then opens the
 * stream; a stop closes the stream first and calls stop_live from the close callback. After
 * onDestroy streamPresenter and socketManager are null, and most methods dereference them.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.TextureView;

import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.interfaces.ILive;
import com.zalrerex.cloudlivepublish.interfaces.IPublishStream;
import com.zalrerex.cloudlivepublish.interfaces.OnDelayAndPacketLossListener;
import com.zalrerex.cloudlivepublish.interfaces.OnSocketConnectListener;
import com.zalrerex.cloudlivepublish.model.CourseModel;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.MediaConfig;
import com.zalrerex.cloudlivepublish.model.SelectProxyModel;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.DefinitionBean;
import com.zalrerex.cloudlivepublish.model.bean.SpeedLine;
import com.zalrerex.cloudlivepublish.model.bean.StreamSetting;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.model.gson.LiveGson;
import com.zalrerex.cloudlivepublish.model.gson.RtmpConfig;
import com.zalrerex.cloudlivepublish.network.ConnectivityMonitor;
import com.zalrerex.cloudlivepublish.network.NetworkMonitor;
import com.zalrerex.cloudlivepublish.tunnel.KcpManager;
import com.zalrerex.cloudlivepublish.tunnel.QuicManager;
import com.zalrerex.cloudlivepublish.vod.VODResServiceManager;
import com.zalrerex.common.utils.SPUtils;
import com.zalrerex.liblog.ZalreRexLogger;
import com.zalrerex.livepublish.event.PublishStreamListener;
import com.zalrerex.livestreaming.model.Size;
import com.zalrerex.livestreaming.model.VideoConfig;

import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sits between the UI, the stream presenter and the network monitor, so every stream event passes
 * through here before any outside listener sees it.
 */
public class LivePresenterImpl implements ConnectivityMonitor.ConnectivityListener, ILive.LivePresenter, PublishStreamListener {
    /**
     * Created in the constructor with the no-argument Handler constructor, so messages are handled
     * on the looper of the thread that built this presenter.
     */
    LiveCallbackHandler callbackHandler;
    /**
     * Carries only the delayed camera-open notification posted in onStreamOpenSuccess; onDestroy
     * clears it so that notification cannot fire after release.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Becomes true only after the server start call succeeds, and is cleared again by
     * sendStopLiveCmd; onStreamCloseFail can set it back to true.
     */
    boolean isLiving = false;//是否开始直播
    IPublishStream.AdvStreamPresenter streamPresenter;
    boolean cameraReady = false;
    private Context context;
    private TextureView textureView;
    private int publishMode;
    private SocketManager socketManager;
    private boolean socketConnected = false;
    /**
     * Maps each definition description to its bitrate settings. It stays null until
     * getDefinitionList has run with a stream setting, so setDefinition returns false before then.
     */
    private HashMap<String, StreamSetting.BitrateConfig> bitrateConfigs;
    private ILive.LiveListener liveListener;
    private PublishStreamListener streamerListener;
    /**
     * When set, the next successful stream close is taken as a line switch, bitrate switch or
     * pause and not as the end of the live; that close clears it.
     */
    boolean isSwitchingConfig = false;
    /**
     * Holds -1 when no stream result is known, otherwise SRS_STATUS_SUCCESS or SRS_STATUS_ERROR;
     * onConnectivityChanged restarts the stream only on the error value.
     */
    int streamStatus = -1;
    /**
     * Records that the user turned video off, so onStreamOpenSuccess skips the delayed camera-open
     * notification.
     */
    private boolean cameraClosed = false;
    /**
     * Set by onStreamReconnecting and onStreamReconnectFail and cleared by
     * onStreamReconnectSuccess; while it is set, close events are ignored and camera-streaming
     * notifications are sent only once.
     */
    private boolean reconnecting = false;

    public LivePresenterImpl(@NonNull Context context, @NonNull TextureView textureView) {
        // Uses publish mode 1 when the caller gives none.
        this(context, textureView, 1);
    }

    /**
     * create new steamPresenter
     *
     * @param context     context
     * @param textureView textureView
     * @param publishMode Publishing audio and video settings
     */
    public LivePresenterImpl(@NonNull Context context, @NonNull TextureView textureView, int publishMode) {
        this.context = context;
        this.textureView = textureView;
        this.publishMode = publishMode;

        // Starts monitoring with the application context so the monitor does not hold the
        // activity; registering this object routes connectivity changes to onConnectivityChanged.
        NetworkMonitor.start(this.context.getApplicationContext());
        NetworkMonitor.addListener(this);

        initSocket();

        // Server-side logging is set up only when a logged-in user exists; with no user it is
        // skipped.
        UserBean user = DataRepository.getUser();
        if (user != null) {
            ZalreRexLogger.initServerLog(user.accessToken);
        }
        callbackHandler = new LiveCallbackHandler();
        // All stream events from the presenter come back to this object as its listener, which is
        // why the PublishStreamListener methods below both keep state and forward.
        streamPresenter = new AdvPublishStreamPresenterImpl(this.context, this.textureView, this.publishMode);
        streamPresenter.setStreamerListener(this);
        CmdSender.getInstance().senCmdNum(true);
    }

    /**
     * Parses the user's websocket field as a JSON array of addresses; for example ["a","b"] gives
     * a list of two strings. A parse error is only printed, and init still runs with whatever
     * entries were read before the failure. Without a user the manager is fetched but neither
     * initialised nor given the kick handler.
     */
    private void initSocket() {
        List<String> list = new ArrayList<>();
        UserBean user = DataRepository.getUser();
        socketManager = SocketManager.getInstance();
        if (user != null) {
            String token = user.accessToken;
            String websocket = user.websocket;

            try {
                JSONArray array = new JSONArray(websocket);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    list.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The kick handler is registered before init, so a kick sent right after the
            // connection is not missed.
            socketManager.on("zhubo:kicked", kickListener);
            socketManager.init(list, token);
            socketManager.setMaxResetCount(4);
        }
    }

    /**
     * Wraps a code and payload into a message for callbackHandler; if no handler exists yet, the
     * message is dropped.
     */
    final void sendMessage(int what, Object obj) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            msg.sendToTarget();
        }
    }


    /**
     * Uses the user's heartbeat interval when a user exists, whatever its value, and 60 otherwise.
     * It is called after a stream opens and after a live stops.
     */
    static void startHeartbeat() {
        int time = 60;
        UserBean user = DataRepository.getUser();
        if (user != null) {
            time = user.heartbeat;
        }
        CommonPresenterImpl.getInstance().sendHeartbeat(time);
    }

    /**
     * Clears isLiving and cameraReady at once, before the server answers, so repeated stop
     * requests fail fast with STOP_LIVE_FAIL. The camera-closed and streaming-stopped
     * notifications go out ahead of the stop request.
     */
    private void sendStopLiveCmd() {
        ZalreRexLogger.i("sendStopLiveCmd");
        isLiving = false;
        cameraReady = false;
        CmdSender.getInstance().closeCamera();
        CmdSender.getInstance().stopCameraStreaming();
        CmdSender.getInstance().stopLive(new CmdSender.StopLiveCallback() {
            @Override
            public void stopLiveFail(String errorMsg) {
                // On failure isLiving stays false, so the session is treated as ended locally even
                // though the server refused the stop.
                sendMessage(STOP_LIVE_FAIL, errorMsg);
            }

            @Override
            public void stopLiveSuccess() {
                // A confirmed stop resets every session flag, stops the periodic ping log and
                // network detection, and goes back to the plain heartbeat before telling the
                // listener.
                isLiving = false;
                streamStatus = -1;
                isSwitchingConfig = false;
                PushLogSender.getInstance().stopSendPushPingLog();
                NetWorkDetectionManager.getInstance().cancle();
                startHeartbeat();
                callbackHandler.sendEmptyMessage(STOP_LIVE_SUCCESS);
            }
        });
    }

    @Override
    public void addOnSocketConnectionListener(OnSocketConnectListener listener) {
        if (socketManager != null) {
            socketManager.addOnConnectionListener(listener);
        }
    }

    @Override
    public void closeCamera() {
        // The server is told only once cameraReady is set, that is after the delayed open in
        // onStreamOpenSuccess has run; the local video is closed in every case.
        if (cameraReady) {
            CmdSender.getInstance().closeCamera();
        }
        cameraClosed = true;
        streamPresenter.closeVideo();
    }

    @Override
    public void closeLiveStream() {
        streamPresenter.stopStream();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return super.equals(o);
    }

    @Override
    public List<DefinitionBean> getDefinitionList() {
        StreamSetting streamSetting = DataRepository.getStreamSetting();
        if (streamSetting == null) {
            return new ArrayList<>();
        }
        return buildDefinitionList();
    }

    @Override
    public int getOrientation() {
        return streamPresenter.getOrientation();
    }

    @Override
    public int getSendFrameRate() {
        return streamPresenter.getSendFrameRate();
    }

    /**
     * Reads the proxies from the live MediaConfig while living, otherwise from the first stored
     * RTMP config. It puts a main line at index 0 first, which is selected when pushProxy is 0.
     * For pushProxy 1, only the type-1 line whose id matches the current RTMP proxy id is marked;
     * for pushProxy 2, every type-2 line is marked. Example: pushProxy 1, proxies A(type 1, id x)
     * and B(type 1, id y), current id y gives main, A, B with B selected. With no proxies the list
     * is empty.
     */
    @Override
    public List<SpeedLine> getSpeedLineList() {
        List<SpeedLine> proxys = null;
        int pushProxy = 0;
        String speedLineId = "";
        if (isLiving){
            MediaConfig mediaConfig = DataRepository.getMediaConfig();
            if (mediaConfig != null){
                proxys = mediaConfig.getProxys();
                pushProxy = mediaConfig.getPushProxy();
                speedLineId = mediaConfig.getRtmpProxy() == null ? "" : mediaConfig.getRtmpProxy().id;
            }
        } else {
            List<RtmpConfig> configList = DataRepository.getRtmpConfigList();
            if (configList != null && !configList.isEmpty()){
              RtmpConfig config = configList.get(0);
              if (config != null){
                  proxys = config.getProxys();
                  pushProxy = config.getPushProxy();
                  speedLineId = config.getRtmpProxy() == null ? "" : config.getRtmpProxy().id;
              }
            }
        }
        List<SpeedLine> speedLineList = new ArrayList<>();
        if (proxys !=null){
            SpeedLine normal = new SpeedLine();
            normal.index = 0;
            normal.type = 0;
            normal.name = "主线路";
            speedLineList.add(normal);
            //默认选中主线路
            if (pushProxy == 0) {
                normal.select = true;
            }

            if (proxys !=null){
                for (SpeedLine speedLine: proxys){
                    //判断指定的加速
                    if (1 == pushProxy && speedLine.type == 1){
                        if (TextUtils.equals(speedLine.id,speedLineId)){
                            speedLine.select = true;
                        }
                    }else if (2 == pushProxy && speedLine.type == 2){
                        //直播间级别加速
                        speedLine.select = true;
                    }
                    speedLineList.add(speedLine);
                }
            }
        }
        return speedLineList;
    }

    @Override
    public int getStreamState() {
        return streamPresenter.getStreamState();
    }

    @Override
    public float getZoomPercent() {
        return streamPresenter.getZoomPercent();
    }

    @Override
    public boolean isCloseCamera() {
        return streamPresenter.isCloseVideo();
    }

    @Override
    public boolean isMute() {
        return streamPresenter.isMute();
    }


    /**
     * 释放资源
     */
    @Override
    public void onDestroy() {
        cameraReady = false;
        isSwitchingConfig = false;
        isLiving = false;
        NetworkMonitor.stop();
        socketManager.off("zhubo:kicked", kickListener);
        streamPresenter.onDestroy();
        streamPresenter = null;
        socketConnected = false;
        socketManager.destroy();
        MemberCommendSendManager.getInstance().destroy();
        NetWorkDetectionManager.getInstance().cancle();
        socketManager = null;
        textureView = null;
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        streamPresenter.onPause();
    }

    /**
     * With notify, an open stream is closed and the camera released; the close is not a stop, so
     * onResume reopens the camera and restarts the stream while the session is still live.
     */
    @Override
    public void onPause(boolean notify) {
        // The presenter is paused in both variants; only with notify are the stream and camera
        // released as well.
        streamPresenter.onPause();
        if (notify) {
            if (isLiving) {
                // A state of 0 is treated as no open stream, the same test stopLive and onResume
                // use.
                if (getStreamState() != 0){
                    // Only an open stream reports its close, which then is no stop of the live.
                    if (getStreamState() == 1 && !reconnecting) {
                        isSwitchingConfig = true;
                    }
                    closeLiveStream();
                }
            }
            // The camera is released whenever notify is set, even when no live is running.
            streamPresenter.releaseCamera();
        }
    }

    @Override
    public void onResume() {
        // socketConnected is reset only in onDestroy, so the socket is connected once per
        // presenter instance.
        streamPresenter.onResume();
        if (!socketConnected) {
            socketManager.conntect();
            socketConnected = true;
        }
        streamPresenter.openCamera();
        // This is the counterpart of onPause(true): a live session whose stream was closed by the
        // pause gets its stream reopened.
        if (isLiving && getStreamState() == 0) {
            openLiveStream();
        }

    }

    /**
     * Ignored during a reconnect. Otherwise it marks the stream as failed; if the live was already
     * cleared, it is marked live again so that a later stopLive can retry, and the stop is
     * reported as failed.
     */
    @Override
    public void onStreamCloseFail() {
        if (!reconnecting) {
            streamStatus = SRS_STATUS_ERROR;
            callbackHandler.sendEmptyMessage(STREAM_CLOSE_FAIL);
            if (!isLiving) {
                isLiving = true;
                sendMessage(STOP_LIVE_FAIL, "stream close fail.");
            }
        }
    }

    /**
     * A close is either part of a line or bitrate switch or a pause (isSwitchingConfig set) or a
     * real stop.
     * Only a real stop shuts down the KCP/QUIC tunnels and calls stop_live. The flag is consumed
     * by exactly one close. While reconnecting, close events are ignored entirely.
     */
    @Override
    public void onStreamCloseSuccess() {
        if (!reconnecting) {
            if (isSwitchingConfig) {//切换线路或者码率
                isSwitchingConfig = false;
            } else {
                // The tunnels are shut down only here, on a real stop.
                KcpManager.shutdown();
                QuicManager.stop();
                streamStatus = SRS_STATUS_ERROR;
                ZalreRexLogger.i("onStreamCloseSuccess");
                // The listener learns that the stream closed before the server stop result, which
                // arrives later as STOP_LIVE_SUCCESS or STOP_LIVE_FAIL.
                callbackHandler.sendEmptyMessage(STREAM_CLOSE_SUCCESS);
                sendStopLiveCmd();//停止推流时,调用服务器stop_live接口
            }
        }
    }

    @Override
    public void onStreamOpenFail() {
        // The error status lets a later regained connection restart the stream while the session
        // is live.
        streamStatus = SRS_STATUS_ERROR;
        ZalreRexLogger.i("onStreamOpenFail");
        callbackHandler.sendEmptyMessage(STREAM_OPEN_FAIL);
        // Stops the ping log and detection that a previous open success may have started.
        PushLogSender.getInstance().stopSendPushPingLog();
        NetWorkDetectionManager.getInstance().cancle();
    }

    @Override
    public void onStreamOpenSuccess() {
        streamStatus = SRS_STATUS_SUCCESS;
        ZalreRexLogger.i("onStreamOpenSuccess");
        // Goes back to the heartbeat with the user's interval and tells the server that camera
        // streaming began.
        startHeartbeat();
        CmdSender.getInstance().startCameraStreaming(true);
        // The camera-open notification waits 500 ms after the stream opens and is skipped if the
        // user turned video off. Only when it runs does cameraReady become true, which gates the
        // camera notifications in closeCamera, openCamera and toggleCamera.
        if (!cameraClosed && mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CmdSender.getInstance().openCamera();
                    cameraReady = true;
                }
            }, 500);
        }
        callbackHandler.sendEmptyMessage(STREAM_OPEN_SUCCESS);
        CourseBean courseBean = DataRepository.getLiveCourse();
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        // A VOD resource record is created only when both the course and the media config are
        // known.
        if (mediaConfig != null && courseBean != null) {
            VODResServiceManager.buildVODResRecord(mediaConfig.getLiveId(), courseBean, null, null);
        }
        startPushPingLogIfNeeded();
        NetWorkDetectionManager.getInstance().startDetection();
    }

    /**
     * Only the first of a run of reconnect events tells the server that camera streaming stopped.
     * The periodic ping log and detection are stopped, and a ping log is sent before the restart.
     * The cast depends on the constructor always creating AdvPublishStreamPresenterImpl. This
     * event is not forwarded to any listener.
     */
    @Override
    public void onStreamReconnectFail() {
        ZalreRexLogger.i("onStreamReconnectFail");
        if (!reconnecting) {
            CmdSender.getInstance().stopCameraStreaming();
        }
        reconnecting = true;
        PushLogSender.getInstance().stopSendPushPingLog();
        NetWorkDetectionManager.getInstance().cancle();
        PushLogSender.getInstance().pingAndSendPushLod(true);
        AdvPublishStreamPresenterImpl presenter = (AdvPublishStreamPresenterImpl) streamPresenter;
        presenter.restartStream();
    }

    @Override
    public void onStreamReconnectSuccess() {
        ZalreRexLogger.i("stream reconnect success");
        // The server is told that camera streaming resumed only if a reconnect was in progress.
        if (reconnecting) {
            CmdSender.getInstance().startCameraStreaming(true);
            reconnecting = false;
        }
        // Forwarded directly and not through callbackHandler, so the listener runs on whichever
        // thread delivered the event.
        if (streamerListener != null) {
            streamerListener.onStreamReconnectSuccess();
        }
        startPushPingLogIfNeeded();
        NetWorkDetectionManager.getInstance().startDetection();
    }

    @Override
    public void onStreamReconnecting() {
        ZalreRexLogger.i("onStreamReconnecting");
        // Same once-only notification as onStreamReconnectFail, but without a restart; the stream
        // presenter is left to keep reconnecting.
        if (!reconnecting) {
            CmdSender.getInstance().stopCameraStreaming();
        }
        reconnecting = true;
        PushLogSender.getInstance().stopSendPushPingLog();
        NetWorkDetectionManager.getInstance().cancle();
        if (streamerListener != null) {
            streamerListener.onStreamReconnecting();
        }
    }

    @Override
    public void onStreamWritFail() {
        // The error status makes a later regained connection restart the stream while living.
        streamStatus = SRS_STATUS_ERROR;
        callbackHandler.sendEmptyMessage(STREAM_WIRTE_FAIL);
    }

    @Override
    public void openCamera() {
        // The server is told only after cameraReady is set; cameraClosed is cleared so a later
        // stream open sends the delayed open again.
        if (cameraReady) {
            CmdSender.getInstance().openCamera();
        }
        cameraClosed = false;
        streamPresenter.openVideo();
    }

    @Override
    public void openLiveStream() {
        streamPresenter.startStream();
    }

    @Override
    public boolean prepare() {
        return streamPresenter.prepare();
    }

    @Override
    public void removeSocketConnectionListener(OnSocketConnectListener listener) {
        if (socketManager != null) {
            socketManager.removeOnConnectionListener(listener);
        }
    }

    @Override
    public boolean resetVideoConfig(VideoConfig videoConfig) {
        // Marks the close that reconfiguring causes as a switch, so onStreamCloseSuccess does not
        // stop the live; camera streaming is reported stopped only while living.
        isSwitchingConfig = true;
        if (isLiving) {
            CmdSender.getInstance().stopCameraStreaming();
        }
        return streamPresenter.resetVideoConfig(videoConfig);
    }


    @Override
    public boolean setDefinition(String desc) {
        // Accepts only a non-empty description present in bitrateConfigs, which getDefinitionList
        // fills; any other input returns false without touching the stream.
        if (!TextUtils.isEmpty(desc) && bitrateConfigs != null &&
                !bitrateConfigs.isEmpty() && bitrateConfigs.get(desc) != null) {
            StreamSetting.BitrateConfig config = bitrateConfigs.get(desc);
            VideoConfig videoConfig = new VideoConfig();
            videoConfig.setBitrate(config.getBitrate());
            videoConfig.setFps(config.getFps());
            videoConfig.setSize(new Size(config.getWidth(), config.getHeight()));
            if (context != null) {
                // The chosen description is saved under the current user's xid before the video
                // config is reset.
                String xid = UserManager.getInstance().getUserInfo().xid;
                SPUtils.put(context, xid, xid, desc);
            }
            return resetVideoConfig(videoConfig);
        } else {
            return false;
        }
    }

    @Override
    public void setDelayAndPacketLossListener(OnDelayAndPacketLossListener delayAndPacketLossListener) {
        NetWorkDetectionManager.getInstance().setPingListener(delayAndPacketLossListener);
    }

    @Override
    public void setIsMute(boolean isMute) {
        streamPresenter.setIsMute(isMute);
    }


    @Override
    public void setLiveListener(ILive.LiveListener liveListener) {
        // The field keeps a strong reference while the handler holds only a weak one, so the
        // listener lives as long as this presenter.
        this.liveListener = liveListener;
        callbackHandler.setLiveListener(this.liveListener);
    }

    @Override
    public void setOrientation(int orientation) {
        streamPresenter.setOrientation(orientation);
    }

    @Override
    public void setSkinBlur(boolean isOpen) {
        // Does nothing after onDestroy; otherwise it saves the setting before applying it to the
        // stream.
        if (streamPresenter == null) {
            return;
        }
        SettingManager.setIsOpenSkinBlurFunction(context, isOpen);
        streamPresenter.setSkinBlur(isOpen);
    }

    @Override
    public void setSpeedLine(SpeedLine proxy, final com.zalrerex.cloudlivepublish.interfaces.Callback callback) {
        if (proxy == null || streamPresenter == null){
            if (callback != null) {
                callback.onFail(-1, "proxy is null");
            }
            return;
        }

        // Before the live starts, only the proxy choice is sent through SelectProxyModel using the
        // first RTMP config's type, host and cdn; success reaches the caller with an empty
        // message.
        if (!isLiving){
            List<RtmpConfig> configList = DataRepository.getRtmpConfigList();
            if (configList == null || configList.isEmpty()){
                callback.onFail(-1, "proxy is null");
                return;
            }
            RtmpConfig config = configList.get(0);
            SelectProxyModel.selectProxy(config.getType(), proxy.type, config.getHost(), config.getCdn(), new SelectProxyModel.OnCallback() {
                @Override
                public void onFail(int code, String msg) {
                    if (callback != null) {
                        callback.onFail(code, msg);
                    }
                }

                @Override
                public void onSuccess(String message) {
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                }
            });
        }else {
            // While living, the line change closes and reopens the stream, so that close is marked
            // as a switch; camera streaming and detection stop until the stream reopens.
            isSwitchingConfig = true;
            CmdSender.getInstance().stopCameraStreaming();
            NetWorkDetectionManager.getInstance().cancle();
            streamPresenter.changeSpeedLine(proxy, callback);
        }
    }

    @Override
    public void setStreamerListener(PublishStreamListener streamerListener) {
        this.streamerListener = streamerListener;
        callbackHandler.setPublishStreamListener(this.streamerListener);
    }

    @Override
    public void setZoomByPercent(float percent) {
        streamPresenter.setZoomByPercent(percent);
    }

    @Override
    public void startLive() {
        // Ignored while a live is running. Otherwise the order is: stream setting check,
        // permission check, server start, media config stored, start success sent, and only then
        // the stream opened. The stream outcome arrives later through onStreamOpenSuccess or
        // onStreamOpenFail.
        if (!isLiving) {
            StreamSetting streamSetting = DataRepository.getStreamSetting();
            if (streamSetting == null) {
                sendMessage(START_LIVE_FAIL, "开始直播失败,请退出重进");
            } else {
                CommonPresenterImpl.getInstance().checkLiving(new CourseModel.checkAllowedToLiveCallback() {
                    @Override
                    public void onAllowed() {
                        CmdSender.getInstance().startLive(new CmdSender.StartLiveCallback<LiveGson.LiveData>() {
                            @Override
                            public void startLiveFail(String reason) {
                                ZalreRexLogger.e(reason);
                                isLiving = false;
                                sendMessage(START_LIVE_FAIL, "开始直播失败");
                            }

                            @Override
                            public void startLiveSuccess(LiveGson.LiveData data) {
                                if (data == null) {
                                    ZalreRexLogger.e("data is null");
                                    sendMessage(START_LIVE_FAIL, "开始直播失败");
                                    return;
                                }
                                // A success arriving after the live already started is ignored, so
                                // the stream is opened only once.
                                if (!isLiving) {
                                    MediaConfig mediaConfig = new MediaConfig(data);
                                    DataRepository.setMediaConfig(mediaConfig);
                                    isLiving = true;
                                    callbackHandler.sendEmptyMessage(STEART_LIVE_SUCCESS);
                                    streamPresenter.startStream();
                                }
                            }

                        });
                    }

                    @Override
                    public void onNotAllowed(int state, String why) {
                        isLiving = false;
                        sendMessage(START_LIVE_FAIL, why);
                    }
                });
            }

        }
    }

    @Override
    public void stopLive() {
        // With an open stream only the stream is stopped, and stop_live follows from
        // onStreamCloseSuccess; with a closed stream the server stop is sent directly.
        if (!isLiving) {
            sendMessage(STOP_LIVE_FAIL, "未开始直播");
        } else {
            ZalreRexLogger.i("stopLive");
            if (getStreamState() != 0) {
                streamPresenter.stopStream();
            } else {
                sendStopLiveCmd();//停止推流时,调用服务器stop_live接口
            }
        }

    }

    @Override
    public void swapCamera() {
        streamPresenter.swapCamera();
    }

    @Override
    public boolean toggleCamera() {
        // A true result is handled as video now off: the server is told the camera closed (once
        // cameraReady is set) and cameraClosed is set; false does the reverse.
        boolean ret = streamPresenter.toggleVideo();
        if (ret) {
            if (cameraReady) {
                CmdSender.getInstance().closeCamera();
            }
            cameraClosed = true;
        } else {
            if (cameraReady) {
                CmdSender.getInstance().openCamera();
            }
            cameraClosed = false;
        }
        return ret;
    }

    @Override
    public boolean toggleMute() {
        return streamPresenter.toggleMute();
    }


    /**
     * Rebuilds the map on every call. The list keeps entries in config order, while a repeated
     * description keeps only its last config in the map.
     */
    private List<DefinitionBean> buildDefinitionList() {
        List<DefinitionBean> data = new ArrayList<>();
        bitrateConfigs = new HashMap<>();
        List<StreamSetting.BitrateConfig> bitrateConfigList = DataRepository.getStreamSetting().bitrateConfigList;
        for (StreamSetting.BitrateConfig config : bitrateConfigList) {
            DefinitionBean definitionBean = new DefinitionBean();
            definitionBean.select = config.getSelect();
            definitionBean.desc = config.getDesc();
            data.add(definitionBean);
            bitrateConfigs.put(config.getDesc(), config);
        }

        return data;
    }

    /**
     * Starts the periodic ping log only when both the last push URL and the push host are known
     * and a stream setting exists. An interval of 0 or below becomes 60; for example 0 gives 60
     * and 30 stays 30.
     */
    private static void startPushPingLogIfNeeded() {
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        String rtmpUrl = mediaConfig.getLastRtmpPushUrl();
        String pushHost = mediaConfig.getCurrentPushHost();
        if (TextUtils.isEmpty(rtmpUrl) || TextUtils.isEmpty(pushHost)) {
            return;
        }
        StreamSetting streamSetting = DataRepository.getStreamSetting();
        if (streamSetting == null) {
            return;
        }
        int pushStatsInterval = streamSetting.pushStatsInterval;
        pushStatsInterval = pushStatsInterval <= 0 ? 60 : pushStatsInterval;
        PushLogSender.getInstance().startSendPushPingLog(pushStatsInterval);
    }

    /**
     * Socket callbacks are only posted to callbackHandler, so the kick reaches the listener on the
     * handler's looper.
     */
    private Emitter.Listener kickListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            callbackHandler.sendEmptyMessage(KICK_ZHUBO);
        }
    };

    /**
     * A regained connection restarts the stream only while living and only after an error status;
     * a status of -1 or success leaves it alone, and losing the connection does nothing here.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isLiving) {
            if (isConnected) {
                if (streamStatus == SRS_STATUS_ERROR) {
                    ZalreRexLogger.i("网络连接成功，尝试重新推流");
                    AdvPublishStreamPresenterImpl presenter = (AdvPublishStreamPresenterImpl) streamPresenter;
                    presenter.restartStream();
                }
            }
        }
    }

    /**
     * Message codes posted to LiveCallbackHandler; the fail codes carry a String payload that
     * handleMessage casts.
     */
    final static int START_LIVE_FAIL = 18;
    final static int STOP_LIVE_FAIL = 20;
    final static int STEART_LIVE_SUCCESS = 17;
    final static int STOP_LIVE_SUCCESS = 19;
    final static int KICK_ZHUBO = 21;
    final static int STREAM_WIRTE_FAIL = 35;
    final static int STREAM_OPEN_FAIL = 34;
    final static int STREAM_OPEN_SUCCESS = 33;
    final static int STREAM_CLOSE_FAIL = 37;
    final static int STREAM_CLOSE_SUCCESS = 36;
    final static int STREAM_RECONNECT_SUCCESS = 38;


    /**
     * Values for streamStatus; -1 is used for no result yet.
     */
    final static int SRS_STATUS_SUCCESS = 1;
    final static int SRS_STATUS_ERROR = 2;

    /**
     * Holds both listeners through weak references, so messages whose listener is gone are dropped
     * without error.
     */
    static class LiveCallbackHandler extends Handler {
        private WeakReference<ILive.LiveListener> liveListenerRef;
        private WeakReference<PublishStreamListener> publishStreamListenerRef;

        public ILive.LiveListener getLiveListener() {
            return liveListenerRef == null ? null : liveListenerRef.get();
        }

        public PublishStreamListener getPublishStreamListener() {
            return publishStreamListenerRef == null ? null : publishStreamListenerRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            // Both references are read once per message, so one dispatch sees a consistent pair of
            // listeners.
            ILive.LiveListener liveListener = getLiveListener();
            PublishStreamListener streamListener = getPublishStreamListener();
            switch (msg.what) {
                case START_LIVE_FAIL:
                    if (liveListener != null) {
                        // The cast relies on every START_LIVE_FAIL and STOP_LIVE_FAIL being sent
                        // through sendMessage with a String.
                        liveListener.onStartLiveFail((String) msg.obj);
                    }
                    break;
                case STOP_LIVE_FAIL:
                    if (liveListener != null) {
                        liveListener.onStopLiveFail((String) msg.obj);
                    }
                    break;
                case STEART_LIVE_SUCCESS:
                    if (liveListener != null) {
                        liveListener.onStartLiveSuccess();
                    }
                    break;
                case STOP_LIVE_SUCCESS:
                    if (liveListener != null) {
                        liveListener.onStopLiveSuccess();
                    }
                    break;
                case KICK_ZHUBO:
                    if (liveListener != null) {
                        liveListener.onKickZhubo();
                    }
                    break;
                case STREAM_WIRTE_FAIL:
                    if (streamListener != null) {
                        streamListener.onStreamWritFail();
                    }
                    break;
                case STREAM_OPEN_FAIL:
                    if (streamListener != null) {
                        streamListener.onStreamOpenFail();
                    }
                    break;
                case STREAM_OPEN_SUCCESS:
                    if (streamListener != null) {
                        streamListener.onStreamOpenSuccess();
                    }
                    break;
                case STREAM_CLOSE_SUCCESS:
                    if (streamListener != null) {
                        streamListener.onStreamCloseSuccess();
                    }
                    break;
                case STREAM_RECONNECT_SUCCESS:
                    if (streamListener != null) {
                        streamListener.onStreamReconnectSuccess();
                    }
                    break;
                case STREAM_CLOSE_FAIL:
                    if (streamListener != null) {
                        streamListener.onStreamCloseFail();
                    }
                    break;
                // Any other code reaches no listener.
                default:
                    break;
            }

        }


        /**
         * The old reference is cleared first; passing null leaves no listener, since get then
         * returns null.
         */
        public void setLiveListener(ILive.LiveListener liveListener) {
            if (liveListenerRef != null) {
                liveListenerRef.clear();
            }
            if (liveListener != null) {
                liveListenerRef = new WeakReference<>(liveListener);
            }
        }

        /**
         * Works like setLiveListener: the previous reference is cleared, and null removes the
         * stream listener.
         */
        public void setPublishStreamListener(PublishStreamListener listener) {
            if (publishStreamListenerRef != null) {
                publishStreamListenerRef.clear();
            }
            if (listener != null) {
                publishStreamListenerRef = new WeakReference<>(listener);
            }
        }
    }
}
