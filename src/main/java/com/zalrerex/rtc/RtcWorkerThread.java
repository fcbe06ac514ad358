/*
 * Runs its own Looper and makes the RtcEngine calls on that thread. Each command calls
 * sendToWorker. On any other thread this packs the arguments into a Message, and
 * WorkerThreadHandler calls the same method again on the worker, where the engine call actually
 * runs. The engine is created by a runnable posted from ensureRtcEngineReadyLock, and exit() quits
 * the looper and destroys the engine. start() followed by waitForReady() must come before any
 * command, because the handler is created only inside run().
 */
package com.zalrerex.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.zalrerex.rtc.openlive.model.EngineConfig;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.lang.ref.WeakReference;

public class RtcWorkerThread extends Thread {
    final Context context;
    /**
     * Volatile because the worker writes it while other threads read it in their null checks and
     * in getRtcEngine.
     */
    volatile RtcEngine rtcEngine;
    /**
     * Set by setVideoEncoderConfiguration; if it is still null when configEngine runs on the
     * worker, the default there is stored and reused.
     */
    private VideoEncoderConfiguration encoderConfig;
    /**
     * Created in run() on the worker thread, so it is null until the thread has started and
     * reached that point.
     */
    private WorkerThreadHandler handler;

    /**
     * Role, uid and channel are written from callers' threads by configEngine and joinChannel, and
     * cleared by leaveChannel on the worker.
     */
    private EngineConfig engineConfig;

    /**
     * Set true in run() after the handler exists and false in exit(); waitForReady polls it.
     */
    private boolean ready;

    /**
     * Computed once when the class is loaded.
     */
    static final String storageDirPath = Environment.getExternalStorageDirectory().getPath() + "/";
    public RtcWorkerThread(Context context) {
        this.context = context;

        this.engineConfig = new EngineConfig();
    }

    /**
     * 不在工作线程时把操作转发给工作线程，返回是否已转发
     */
    private boolean sendToWorker(int action, Object o) {
        // The result is true when the call was queued; callers run the engine call only when it is
        // false, which means they are already on the worker.
        boolean needSend = Thread.currentThread() != this;
        if (needSend) {
            Message msg = Message.obtain();
            msg.what = action;
            msg.obj = o;

            handler.sendMessage(msg);
        }

        return needSend;
    }

    /**
     * rtc日志文件，位于外部存储的包名目录下
     */
    private File getRtcLogFile() {
        if (context == null) {
            return null;
        }
        File logDir = new File(storageDirPath + context.getPackageName());
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return new File(logDir, "sdk_rtc.log");
    }

    public final void addPublishStreamUrl(String streamUrl, boolean transcodingEnabled) {
        boolean res = sendToWorker(WORKER_THREAD_ADD_PUSH_URL, new Object[] {streamUrl, transcodingEnabled});
        // Off the worker, res is true and nothing more happens here; the queued message calls this
        // method again on the worker, where a null engine means the call is silently dropped.
        if (rtcEngine != null && !res) {
            rtcEngine.addPublishStreamUrl(streamUrl, transcodingEnabled);
        }
    }

    public void adjustPlaybackSignalVolume(int volume) {
        boolean res = sendToWorker(WORKER_THREAD_ADJUST_PLAYBACK_SIGNAL_VOLUME, volume);
        if (rtcEngine != null && !res) {
            rtcEngine.adjustPlaybackSignalVolume(volume);
        }
    }

    public final void configEngine(int cRole) {
        // The role is stored in engineConfig on both passes, first on the caller's thread and
        // again on the worker.
        boolean res = sendToWorker(WORKER_THREAD_CONFIG_ENGINE, new Object[] {cRole});

        engineConfig.mClientRole = cRole;

        if (rtcEngine != null && !res) {
            // Defaults to 320x240 at 15 fps, standard bitrate, fixed landscape. This applies only when
            // setVideoEncoderConfiguration has not stored a configuration yet.
            if (encoderConfig == null) {
                encoderConfig = new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_320x240,
                        VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                        VideoEncoderConfiguration.STANDARD_BITRATE,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE);
            }
            rtcEngine.setVideoEncoderConfiguration(encoderConfig);
            rtcEngine.setClientRole(cRole);
        }
    }

    public final void enableLocalVideo(boolean enabled) {
        boolean res = sendToWorker(WORKER_THREAD_ENABLE_VIDEO, enabled);
        if (rtcEngine != null && !res) {
            rtcEngine.enableLocalVideo(enabled);
        }
    }

    public final void enableWebSdkInteroperability(boolean enabled) {
        boolean res = sendToWorker(WORKER_THREAD_EABLE_WEB_SDK_INTEROPERABILITY, enabled);
        if (rtcEngine != null && !res) {
            rtcEngine.enableWebSdkInteroperability(enabled);
        }
    }

    public RtcEngine ensureRtcEngineReadyLock(String appId, IRtcEngineEventHandler handler) {
        // Non-blocking: if the engine does not exist yet this returns null while creation is still
        // queued.
        return ensureRtcEngineReadyLock(appId, false, handler);
    }

    public RtcEngine ensureRtcEngineReadyLock(final String appId, boolean blocked, final IRtcEngineEventHandler handler) {
        if (rtcEngine == null) {
            // Creation runs on the worker thread, so a call made while rtcEngine is still null
            // returns null unless blocked, which waits until the worker has made the engine.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A request queued behind another that made the engine makes no second one.
                    if (rtcEngine != null) {
                        return;
                    }
                    if (TextUtils.isEmpty(appId)) {
                        // This is thrown on the worker thread, not back to the caller.
                        throw new RuntimeException("rtc appid is null");
                    }
                    try {

                        rtcEngine = RtcEngine.create(context, appId, handler);

                    } catch (Exception e) {
                        throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
                    }
                    rtcEngine.setChannelProfile(1);
                    rtcEngine.enableVideo();
                    rtcEngine.setAudioProfile(0, 3);

                    // The log goes to a directory named after the package under external storage,
                    // created if it is missing.
                    File logFile = getRtcLogFile();
                    if (logFile != null) {
                        rtcEngine.setLogFile(logFile.getPath());
                    }
                    rtcEngine.enableDualStreamMode(true);
                }
            });
            // Waits only when blocked, and not on the worker itself, because the queued runnable
            // cannot run while the worker sleeps here; the loop also stops if the thread has died.
            while (blocked && rtcEngine == null && Thread.currentThread() != this && isAlive()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return rtcEngine;
    }

    public final void exit() {
        // Off the worker this only queues the exit message and returns; deInitWorkerThread then
        // joins the thread.
        if (Thread.currentThread() != this) {
            handler.sendEmptyMessage(WORKER_THREAD_EXIT);

            return;
        }

        ready = false;
        // Quitting the looper lets run() return once this message finishes; releasing the handler
        // makes any message still handled drop out early.
        Looper.myLooper().quit();
        handler.release();

        if (rtcEngine != null) {
            RtcEngine.destroy();
            rtcEngine = null;
        }
        RtcEngine.destroy();
    }

    public final EngineConfig getEngineConfig() {
        return engineConfig;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    public final void joinChannel(String token, String channel, int optionalUid) {
        // Packed as uid, token, channel; the handler reorders them into this method's parameter
        // order.
        boolean res = sendToWorker(WORKER_THREAD_JOIN_CHANNEL, new Object[]{optionalUid, token, channel});
        engineConfig.mChannel = channel;
        if (rtcEngine != null && !res) {
            rtcEngine.joinChannel(token, channel, "", optionalUid);
        }
    }

    public final void leaveChannel() {
        // The empty string is a placeholder and is never read.
        boolean res = sendToWorker(WORKER_THREAD_LEAVE_CHANNEL, "");
        if (rtcEngine != null && !res) {
            rtcEngine.leaveChannel();
            Log.e("leaveChannel", "leaveChannel");
            // The stored role, uid and channel are reset only after the engine has left, on the
            // worker.
            engineConfig.reset();
        }
    }

    public final void muteLocalAudioStream(boolean muted) {
        boolean res = sendToWorker(WORKER_THREADD_MUTE_LOCAL_AUDIO_STREAM, muted);
        if (rtcEngine != null && !res) {
            rtcEngine.muteLocalAudioStream(muted);
        }
    }

    public final void preview(boolean start, SurfaceView view, int uid) {
        // start, view and uid are packed together and unboxed in the same order by the handler.
        boolean res = sendToWorker(WORKER_THREAD_START_PREVIEW, new Object[] {start, view, uid});
        if (rtcEngine != null && !res) {
            if (start) {
                rtcEngine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                rtcEngine.startPreview();
            } else {
                rtcEngine.stopPreview();
            }
        }
    }

    public final void removePublishStreamUrl(String streamUrl) {
        boolean res = sendToWorker(WORKER_THREAD_REMOVE_PUSH_URL, streamUrl);
        if (rtcEngine != null && !res) {
            rtcEngine.removePublishStreamUrl(streamUrl);
        }
    }

    @Override
    public void run() {
        // The looper must exist before the handler, because the handler binds to this thread's
        // looper; loop() blocks until exit() quits it.
        Looper.prepare();

        handler = new WorkerThreadHandler(this);
        ready = true;

        Looper.loop();
    }

    public final void setLiveTranscoding(LiveTranscoding transcoding) {
        boolean res = sendToWorker(WORKER_THREAD_SET_LIVE_TRANSCODING, transcoding);
        if (rtcEngine != null && !res) {
            rtcEngine.setLiveTranscoding(transcoding);
        }
    }

    public final void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        // Only stored here, with no forwarding and no engine call; configEngine applies it.
        encoderConfig = configuration;
    }

    public void setupLocalVideo(VideoCanvas view) {
        // Defaults to audio muted and video enabled.
        setupLocalVideo(view, false, true);
    }

    public void setupLocalVideo(VideoCanvas view, boolean enableAudio, boolean enableVideo) {
        boolean res = sendToWorker(WORKER_THREAD_SETUP_LOCAL_VIDEO, new Object[] {view, enableAudio, enableVideo});
        if (rtcEngine != null && !res) {
            rtcEngine.setupLocalVideo(view);
            // The audio flag is inverted: enableAudio false mutes the local stream.
            rtcEngine.muteLocalAudioStream(!enableAudio);
            rtcEngine.enableLocalVideo(enableVideo);
        }
    }

    public void setupRemoteVideo(VideoCanvas view) {
        boolean res = sendToWorker(WORKER_THREAD_SETUP_REMOTE_VIDEO, view);
        if (rtcEngine != null && !res) {
            rtcEngine.setupRemoteVideo(view);
        }
    }

    public void startPreview() {
        boolean res = sendToWorker(WORKER_THREAD_PREVIEW, "");

        if (rtcEngine != null && !res) {
            rtcEngine.startPreview();
        }
    }

    public final void waitForReady() {
        // Spins in 20 ms sleeps until run() sets ready; an interrupt is logged and the wait
        // continues.
        while (!ready) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static with a weak reference to the thread, so pending messages do not keep the thread
     * object reachable.
     */
    private static final class WorkerThreadHandler extends Handler {
        private WeakReference<RtcWorkerThread> threadRef;

        WorkerThreadHandler(RtcWorkerThread thread) {
            if (threadRef != null) {
                threadRef.clear();
            }
            this.threadRef = new WeakReference<>(thread);
        }

        @Override
        public final void handleMessage(Message msg) {
            RtcWorkerThread thread = threadRef == null ? null : threadRef.get();
            // After release() clears the reference, every remaining message is ignored.
            if (thread == null) {
                return;
            }

            switch (msg.what) {
                case WORKER_THREAD_PREVIEW:
                    thread.startPreview();
                    break;

                case WORKER_THREAD_START_PREVIEW:
                    Object[] data = (Object[]) msg.obj;
                    // The casts unbox the values in the same order the sending method packed them.
                    thread.preview((boolean) data[0], (SurfaceView) data[1], (int) data[2]);
                    break;

                case WORKER_THREAD_CONFIG_ENGINE:
                    data = (Object[]) msg.obj;
                    thread.configEngine((int) data[0]);
                    break;

                case WORKER_THREAD_ENABLE_VIDEO:
                    thread.enableLocalVideo((boolean) msg.obj);
                    break;

                case WORKER_THREAD_EABLE_WEB_SDK_INTEROPERABILITY:
                    thread.enableWebSdkInteroperability((boolean) msg.obj);

                    break;
                case WORKER_THREAD_SETUP_LOCAL_VIDEO:
                    data = (Object[]) msg.obj;
                    thread.setupLocalVideo((VideoCanvas) data[0], (boolean) data[1], (boolean) data[2]);
                    break;

                case WORKER_THREAD_JOIN_CHANNEL:
                    data = (Object[]) msg.obj;
                    // data[1] is the token, data[2] the channel and data[0] the uid, because
                    // joinChannel packed the uid first.
                    thread.joinChannel((String) data[1], (String) data[2], (int) data[0]);
                    break;

                case WORKER_THREAD_LEAVE_CHANNEL:
                    thread.leaveChannel();
                    break;

                case WORKER_THREAD_SETUP_REMOTE_VIDEO:
                    thread.setupRemoteVideo((VideoCanvas) msg.obj);
                    break;

                case WORKER_THREADD_MUTE_LOCAL_AUDIO_STREAM:
                    thread.muteLocalAudioStream((boolean) msg.obj);
                    break;

                case WORKER_THREAD_SET_LIVE_TRANSCODING:
                    thread.setLiveTranscoding((LiveTranscoding) msg.obj);
                    break;

                case WORKER_THREAD_ADD_PUSH_URL:
                    data = (Object[]) msg.obj;
                    thread.addPublishStreamUrl((String) data[0], (boolean) data[1]);
                    break;

                case WORKER_THREAD_REMOVE_PUSH_URL:
                    thread.removePublishStreamUrl((String) msg.obj);
                    break;

                case WORKER_THREAD_ADJUST_PLAYBACK_SIGNAL_VOLUME:
                    thread.adjustPlaybackSignalVolume((int) msg.obj);
                    break;

                case WORKER_THREAD_EXIT:
                    // Handled on the worker, so exit() takes its on-thread branch and quits the
                    // looper.
                    thread.exit();
                    break;
            }
        }

        public final void release() {
            if (threadRef != null) {
                threadRef.clear();
                threadRef = null;
            }
        }

    }

    /**
     * Message codes only need to be distinct within this handler; the handler's switch is the only
     * place they are compared.
     */
    private static final int WORKER_THREAD_EXIT = 0x1010;

    private static final int WORKER_THREAD_PREVIEW = 0x2032;
    private static final int WORKER_THREAD_START_PREVIEW = 0x2014;
    private static final int WORKER_THREAD_CONFIG_ENGINE = 0x2012;
    private static final int WORKER_THREAD_SETUP_LOCAL_VIDEO = 0x2018;
    private static final int WORKER_THREAD_JOIN_CHANNEL = 0x2010;
    private static final int WORKER_THREAD_LEAVE_CHANNEL = 0x2011;
    private static final int WORKER_THREADD_MUTE_LOCAL_AUDIO_STREAM = 0x2024;
    private static final int WORKER_THREAD_SETUP_REMOTE_VIDEO = 0x2020;
    private static final int WORKER_THREAD_SET_LIVE_TRANSCODING = 0x2026;
    private static final int WORKER_THREAD_ADD_PUSH_URL = 0x2028;
    private static final int WORKER_THREAD_REMOVE_PUSH_URL = 0x2030;
    private static final int WORKER_THREAD_ENABLE_VIDEO = 0x2022;
    private static final int WORKER_THREAD_EABLE_WEB_SDK_INTEROPERABILITY = 0x2016;
    private static final int WORKER_THREAD_ADJUST_PLAYBACK_SIGNAL_VOLUME = 0x2034;
}
