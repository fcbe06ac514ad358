/*
 * Wraps an Agora RtcEngine behind a dedicated worker thread and also serves as the engine's event
 * handler. Control calls are passed to a RtcWorkerThread that this object starts in its
 * constructor. Engine callbacks are packed into Messages and posted to a Handler on the main
 * looper, so the weakly held RtcEventListener is always called on the main thread. The expected
 * order is: construct, init(appId), then configure, join and render; release() comes last and
 * stops the worker.
 */
package com.zalrerex.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.zalrerex.rtc.openlive.config.RtcVideoType;
import com.zalrerex.rtc.openlive.event.RtcEventListener;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.lang.ref.WeakReference;

/**
 * 此类用于控制rtc
 */
public class RtcEngineHandler extends IRtcEngineEventHandler {
    /**
     * Holds the application context weakly; if it has been collected, initWorkerThread and both
     * view factories return early.
     */
    private WeakReference<Context> contextRef;

    /**
     * Null until initWorkerThread succeeds and again after deInitWorkerThread; while it is null,
     * the methods that check it do nothing.
     */
    private RtcWorkerThread workerThread;
    /**
     * Bound to the main looper so listener calls run on the UI thread; every engine callback
     * checks it for null, and release() sets it to null.
     */
    private RtcEventListenerHandler eventHandler;

    /**
     * Blocks the calling thread until the worker's looper is running, so the worker's handler
     * exists before any forwarded call tries to send it a message.
     */
    public RtcEngineHandler(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        eventHandler = new RtcEventListenerHandler(Looper.getMainLooper());
        initWorkerThread();
    }

    /**
     * 添加推流地址
     *
     * @param streamUrl 推流地址
     * @param transcodingEnabled 是否需要合流
     */
    public void addPublishStreamUrl(String streamUrl, boolean transcodingEnabled) {
        // Null or empty URLs are ignored here rather than passed to the worker.
        if (null != workerThread && !TextUtils.isEmpty(streamUrl)) {
            workerThread.addPublishStreamUrl(streamUrl, transcodingEnabled);
        }
    }

    /**
     * 调节播放音量
     * @param volume 音量
     */
    public void adjustPlaybackSignalVolume(int volume) {
        if (null != workerThread) {
            workerThread.adjustPlaybackSignalVolume(volume);
        }
    }

    /**
     * 配置rtc，用于设置用户角色
     * @param role 用户角色
     */
    public void configEngine(int role) {
        if (null != workerThread) {
            workerThread.configEngine(role);
        }
    }

    /**
     * 设置 视频展示view
     * @param uid 用户id
     * @return view
     */
    public SurfaceView createLocalVideo(int uid, boolean enableAudio, boolean enableVideo) {
        // Returns null once the context is gone; otherwise the new view is returned at once, while
        // the canvas binding may still be queued on the worker.
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        SurfaceView surface = RtcEngine.CreateRendererView(context.getApplicationContext());
        // Both z-order flags are set before the view is attached, so the video surface draws above
        // the window's other content.
        surface.setZOrderOnTop(true);
        surface.setZOrderMediaOverlay(true);

        // On the worker this binds the canvas, mutes local audio when enableAudio is false, and
        // turns local video on or off from enableVideo.
        workerThread.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid), enableAudio, enableVideo);
        return surface;
    }

    /**
     * 销毁RtcWorkerThread线程
     */
    public synchronized void deInitWorkerThread() {
        // Called off the worker, exit() only queues an exit message behind any commands already
        // sent, so those run first; join() then waits until the looper quits and the engine is
        // destroyed.
        workerThread.exit();
        try {
            workerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Cleared even if join was interrupted, so later forwarding calls that check the field
        // become no-ops.
        workerThread = null;
    }

    /**
     * 禁用或启用本地视频功能
     * @param enable true：启用 false：禁用
     */
    public void enableLocalVideo(boolean enable) {
        if (null != workerThread) {
            workerThread.enableLocalVideo(enable);
        }
    }

    /**
     * 打开web 互通功能
     * @param enabled true:开启 false：关闭
     */
    public void enableWebSdkInteroperability(boolean enabled) {
        workerThread.enableWebSdkInteroperability(enabled);
    }

    /**
     * rtc获取用户角色
     * @return
     */
    public int getLocalRole() {
        // Reads the shared EngineConfig on the calling thread; configEngine writes the role there
        // at once, before the worker applies it to the engine.
        return workerThread.getEngineConfig().mClientRole;
    }

    /**
     * rtc获取用户uid
     * @return
     */
    public int getLocalUid() {
        return workerThread.getEngineConfig().mUid;
    }

    /**
     * 获取RtcWorkerThread
     * @return workerThread
     */
    public synchronized RtcWorkerThread getWorkerThread() {
        return workerThread;
    }

    /**
     * 初始化rtc引擎
     * @param appId
     */
    public void init(String appId) {
        if (null != workerThread) {
            // Passes this object as the engine's event handler; creation is queued on the worker
            // without blocking, and commands sent afterwards queue behind it, so they run after
            // the engine exists.
            workerThread.ensureRtcEngineReadyLock(appId,this);
        }
    }

    /**
     * 初始化RtcWorkerThread线程
     */
    public synchronized void initWorkerThread() {
        // A second call while a worker exists does nothing; if the context has been collected,
        // workerThread stays null.
        if (workerThread == null) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            workerThread = new RtcWorkerThread(context.getApplicationContext());
            workerThread.start();
            // Polls every 20 ms until the worker has made its handler.
            workerThread.waitForReady();
        }
    }

    /**
     * 加入通道
     * @param token token
     * @param channel 通道名称
     * @param uid uid
     */
    public void joinChannel(String token, String channel, int uid) {
        if (null != workerThread) {
            workerThread.joinChannel(token, channel, uid);
        }
    }

    /**
     * 离开通道
     */
    public void leaveChannel() {
        if (null != workerThread) {
            workerThread.leaveChannel();
        }
    }

    public void muteLocalAudioStream(boolean mute) {
        if (null != workerThread) {
            workerThread.muteLocalAudioStream(mute);
        }
    }

    @Override
    public void onConnectionInterrupted() {
        if (null != eventHandler) {
            eventHandler.sendEmptyMessage(RtcEventListenerHandler.EVENT_CONNECTION_INTERRUPTED);
        }
    }

    @Override
    public void onConnectionLost() {
        if (null != eventHandler) {
            eventHandler.sendEmptyMessage(RtcEventListenerHandler.EVENT_CONNECTION_LOST);
        }
    }

    @Override
    public void onError(int err) {
        if (null != eventHandler) {
            // Each callback packs its data into the arg1, arg2 and obj slots of a pooled Message;
            // handleMessage reads them back from the same slots for the same event code.
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_ERROR;
            msg.arg1 = err;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        if (null != eventHandler) {
            eventHandler.sendEmptyMessage(RtcEventListenerHandler.EVENT_FIRST_LOCAL_VIDEO_FRAME);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        if (null != eventHandler) {
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_FIRST_REMOTE_VIDEO_DECODED;
            // Only the uid is forwarded; width, height and elapsed are dropped.
            msg.arg1 = uid;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        if (null != eventHandler) {
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_JOIN_CHANNEL_SUCCESS;
            msg.arg1 = uid;
            msg.arg2 = elapsed;
            // The channel travels in obj and is cast back to String in handleMessage.
            msg.obj = channel;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        // Reports with uid 0 are not forwarded, and only the receive quality reaches the listener;
        // for example, uid 1234 with tx 2 and rx 3 delivers 3.
        if (null != eventHandler && uid != 0) {
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_NETWORK_QUALITY;
            msg.arg1 = rxQuality;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        if (null != eventHandler) {
            eventHandler.sendEmptyMessage(RtcEventListenerHandler.EVENT_REJOIN_CHANNEL_SUCCESS);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
    }

    @Override
    public void onStreamPublished(String url, int error) {
        if (null != eventHandler) {
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_STREAM_PUBLISHED;
            // Only the error code is forwarded; the URL is dropped.
            msg.arg1 = error;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        if (null != eventHandler) {
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_USER_JOINED;
            msg.arg1 = uid;
            msg.arg2 = elapsed;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        if (null != eventHandler) {
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_USER_MUTE_AUDIO;
            msg.arg1 = uid;
            // The flag is boxed to a Boolean in obj and unboxed by the cast in handleMessage.
            msg.obj = muted;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        if (null != eventHandler) {
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_USER_MUTE_VIDEO;
            msg.arg1 = uid;
            msg.obj = muted;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        if (null != eventHandler) {
            Message msg = Message.obtain();
            msg.what = RtcEventListenerHandler.EVENT_USER_OFFLINE;
            msg.arg1 = uid;
            // The reason code travels in arg2 next to the uid in arg1.
            msg.arg2 = reason;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onWarning(int warn) {
    }

    /**
     * 销毁handler
     */
    public void release() {
        // Pending events are removed and the listener cleared first, so none, not even one the
        // SDK posts while the worker shuts down, reach it after release. Nulling eventHandler
        // afterwards turns any later SDK callback into a no-op, through the null checks in each
        // callback.
        eventHandler.setRtcEventListener(null);
        eventHandler.removeCallbacksAndMessages(null);
        deInitWorkerThread();
        eventHandler = null;
        contextRef = null;
    }

    /**
     * 移除推流
     * @param streamUrl 推流地址
     */
    public void removePublishStreamUrl(String streamUrl) {
        if (null != workerThread) {
            // Unlike addPublishStreamUrl, an empty URL is not filtered here.
            workerThread.removePublishStreamUrl(streamUrl);
        }
    }

    /**
     * 直播转码
     * @param transcoding 转码
     */
    public void setLiveTranscoding(LiveTranscoding transcoding) {
        if (null != workerThread) {
            workerThread.setLiveTranscoding(transcoding);
        }
    }

    /**
     * rtc设置
     * @param role 用户角色
     */
    public void setLocalRole(int role) {
        // Only updates the stored config; the engine's client role changes only when configEngine
        // runs.
        workerThread.getEngineConfig().mClientRole = role;
    }

    /**
     * rtc设置
     * @param uid uid
     */
    public void setLocalUid(int uid) {
        workerThread.getEngineConfig().mUid = uid;
    }

    public void setRemoteVideoStreamType(int uid, int type) {
        // Calls the engine directly on the caller's thread instead of going through the worker's
        // queue.
        workerThread.getRtcEngine().setRemoteVideoStreamType(uid, type);
    }

    public void setRtcEventListener(RtcEventListener liveEventListener) {
        if (eventHandler != null) {
            eventHandler.setRtcEventListener(liveEventListener);
        }
    }

    /**
     * 设置视频配置
     * @param uid uid
     * @param type 视频流类型
     * @return 视频展示view
     */
    public SurfaceView setUpVideo(int uid, int type) {
        // Uses hidden render mode, the same mode createLocalVideo uses.
        return setUpVideo(uid, type, VideoCanvas.RENDER_MODE_HIDDEN);
    }

    /**
     * 设置视频配置
     * @param uid uid
     * @param type 视频流类型
     * @param renderMode 渲染模式
     * @return 视频展示view
     */
    public SurfaceView setUpVideo(int uid, int type, int renderMode) {
        Context context = contextRef.get();
        // Returns null when the context has been collected or no worker exists.
        if (context == null || workerThread == null) {
            return null;
        }

        SurfaceView surface = RtcEngine.CreateRendererView(context.getApplicationContext());
        surface.setZOrderOnTop(true);
        surface.setZOrderMediaOverlay(true);

        if (type == RtcVideoType.VIDEO_LOCAL) {
            // The one-argument setupLocalVideo mutes local audio and enables local video.
            workerThread.setupLocalVideo(new VideoCanvas(surface, renderMode, uid));
        } else if (type == RtcVideoType.VIDEO_REMOTE) {
            workerThread.setupRemoteVideo(new VideoCanvas(surface, renderMode, uid));
        } else {
            // Any other type throws after the view has been created, so no view is returned for
            // it.
            throw new RuntimeException("video type is illegal");
        }

        return surface;
    }

    /**
     * 设置视频规格
     * @param videoEncoderConfiguration 视频规格
     */
    public void setVideoProfile(VideoEncoderConfiguration videoEncoderConfiguration) {
        if (workerThread != null && null != videoEncoderConfiguration) {
            // The configuration is only stored; it reaches the engine on the next configEngine
            // call on the worker.
            workerThread.setVideoEncoderConfiguration(videoEncoderConfiguration);
        }
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        if (null != workerThread) {
            workerThread.startPreview();
        }
    }

    /**
     * 结束预览
     */
    public void stopPreview() {
        if (null != workerThread) {
            // Runs on the caller's thread, whereas startPreview is queued on the worker.
            workerThread.getRtcEngine().stopPreview();
        }
    }

    /**
     * 前后摄像头选择
     * @return 成功－－0 失败--1
     */
    public int switchCamera() {
        if (workerThread != null && workerThread.getRtcEngine() != null) {
            // Runs on the caller's thread and returns the engine's result.
            return workerThread.getRtcEngine().switchCamera();
        } else {
            // -1 is returned when there is no worker or the engine has not been created yet.
            return -1;
        }
    }

    /**
     * Declared static so that queued messages do not keep the outer handler alive; it holds the
     * listener only weakly.
     */
    private static class RtcEventListenerHandler extends Handler {

        /**
         * These codes only need to be distinct from each other; they are compared only in
         * handleMessage.
         */
        private static final int EVENT_FIRST_LOCAL_VIDEO_FRAME = 0x1111;
        private static final int EVENT_JOIN_CHANNEL_SUCCESS = 0x1112;
        private static final int EVENT_NETWORK_QUALITY = 0x1113;
        private static final int EVENT_USER_OFFLINE = 0x1114;
        private static final int EVENT_USER_JOINED = 0x1115;
        private static final int EVENT_USER_MUTE_VIDEO = 0x1116;
        private static final int EVENT_USER_MUTE_AUDIO = 0x1117;
        /**
         * Return error code to APP layer
         */
        private static final int EVENT_ERROR = 0x1118;
        private static final int EVENT_REJOIN_CHANNEL_SUCCESS = 0x1119;

        private static final int EVENT_CONNECTION_LOST = 0x1120;
        private static final int EVENT_CONNECTION_INTERRUPTED = 0x1121;

        private static final int EVENT_STREAM_PUBLISHED = 0x1122;

        private static final int EVENT_FIRST_REMOTE_VIDEO_DECODED = 0x1123;

        /**
         * Null until a listener is set; a listener that is collected simply stops receiving
         * events.
         */
        private WeakReference<RtcEventListener> listenerRef;

        public RtcEventListenerHandler(Looper mainLooper) {
            super(mainLooper);
        }

        public RtcEventListener getLiveListener() {
            return listenerRef == null ? null : listenerRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            RtcEventListener liveListener = getLiveListener();
            // Events that arrive while no listener is set, or after it has been collected, are
            // dropped, not queued for later.
            if (liveListener == null) {
                return;
            }

            switch (msg.what) {
                case EVENT_FIRST_LOCAL_VIDEO_FRAME:
                    liveListener.onFirstLocalVideoFrame();
                    break;
                case EVENT_JOIN_CHANNEL_SUCCESS:
                    // arg1 is the uid and arg2 the elapsed time, matching how onJoinChannelSuccess
                    // packed them.
                    liveListener.onJoinChannelSuccess((String) msg.obj, msg.arg1, msg.arg2);
                    break;
                case EVENT_NETWORK_QUALITY:
                    liveListener.onNetworkQuality(msg.arg1);
                    break;
                case EVENT_USER_OFFLINE:
                    liveListener.onUserOffline(msg.arg1, msg.arg2);
                    break;
                case EVENT_USER_JOINED:
                    liveListener.onUserJoined(msg.arg1, msg.arg2);
                    break;
                case EVENT_USER_MUTE_VIDEO:
                    liveListener.onUserMuteVideo(msg.arg1, (Boolean) msg.obj);
                    break;
                case EVENT_USER_MUTE_AUDIO:
                    liveListener.onUserMuteAudio(msg.arg1, (Boolean) msg.obj);
                    break;
                case EVENT_ERROR:
                    liveListener.onError(msg.arg1);
                    break;
                case EVENT_REJOIN_CHANNEL_SUCCESS:
                    liveListener.onRejoinChannelSuccess();
                    break;

                case EVENT_CONNECTION_LOST:
                    liveListener.onConnectionLost();
                    break;
                case EVENT_CONNECTION_INTERRUPTED:
                    liveListener.onConnectionInterrupted();
                    break;
                case EVENT_STREAM_PUBLISHED:
                    liveListener.onStreamPublish(msg.arg1);
                    break;
                case EVENT_FIRST_REMOTE_VIDEO_DECODED:
                    liveListener.onFirstRemoteVideoDecoded(msg.arg1);
                    break;
            }
        }

        public void setRtcEventListener(RtcEventListener liveListener) {
            // Clears the old reference first, so passing null leaves a cleared reference and
            // getLiveListener returns null.
            if (listenerRef != null) {
                listenerRef.clear();
            }

            if (liveListener != null) {
                listenerRef = new WeakReference<>(liveListener);
            }
        }
    }

}
