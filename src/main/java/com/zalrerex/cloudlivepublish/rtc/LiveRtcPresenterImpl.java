/*
 * Runs a host's RTC live session. The constructor builds an RtcManager and a RecoverDataLoader and
 * prepares a socket to the URLs stored on the logged-in user; onResume connects it and, on the
 * first resume, asks the server for live status. Start, stop and status results come back through
 * this package's callback classes. Those classes write the shared package-private fields (living,
 * initInfo, liveInfo) and post codes to LiveCallbackHandler, which turns codes 17 to 21 into
 * ILive.LiveListener calls. Most member and media operations forward to RtcManager only when it
 * exists.
 */
package com.zalrerex.cloudlivepublish.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.zalrerex.cloudlivepublish.LiveEventDispatcher;
import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.configs.HtConfig;
import com.zalrerex.cloudlivepublish.duration.LiveDurationManager;
import com.zalrerex.cloudlivepublish.interfaces.ILive;
import com.zalrerex.cloudlivepublish.interfaces.ILiveRtc;
import com.zalrerex.cloudlivepublish.interfaces.IWhiteBoard;
import com.zalrerex.cloudlivepublish.interfaces.OnLiveDurationListener;
import com.zalrerex.cloudlivepublish.interfaces.OnWhiteboardRecoverListener;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.LiveInfo;
import com.zalrerex.cloudlivepublish.model.LiveInitModel;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.LiveInitInfo;
import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.presenter.CommonPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.MemberCommendSendManager;
import com.zalrerex.cloudlivepublish.presenter.SocketManager;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.interfaces.Callback;
import com.zalrerex.cloudlivepublish.rtc.interfaces.IListenerManager;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.cloudlivepublish.whiteboard.FabicRecoverManager;
import com.zalrerex.cloudlivepublish.whiteboard.OnWhiteboardPowerListenter;
import com.zalrerex.cloudlivepublish.whiteboard.RecoverDataLoader;
import com.zalrerex.cloudlivepublish.whiteboard.WhiteBoardPresenterImpl;
import com.zalrerex.whiteboard.util.DrawableIDGenerateTool;

import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LiveRtcPresenterImpl implements ILiveRtc.LivePresenter, IListenerManager, RecoverDataLoader.RecoverCallback {
    /**
     * Passed by LiveInitResultCallback into RtcManager.startRtc.
     */
    Context context;
    /**
     * Created once in initConnection and set to null in onDestroy, so every poster must check it
     * for null.
     */
    LiveCallbackHandler callbackHandler;

    private SocketManager socketManager;
    LiveInitModel liveInitModel;
    //直播初始化数据
    LiveInitInfo initInfo;
    /**
     * Optional and set from outside; every use in this package null-checks it.
     */
    IWhiteBoard.WhiteBoardPresenter whiteBoardPresenter;

    //房间token
    String token;

    RecoverDataLoader recoverDataLoader;
    RtcManager rtcStreamManager;
    DisposeTimeHandler disposeHandler;

    //回看监听
    private OnWhiteboardRecoverListener recoverListener;

    /**
     * Set true by a successful start or by init data whose action is "start"; set false by start
     * failure, stop success, refresh and onDestroy. It gates both startLive and stopLive.
     */
    boolean living = false;
    private boolean socketConnected = false;
    /**
     * Can be null between refresh or onDestroy and the next successful init, so getLiveInfo may
     * return null.
     */
    LiveInfo liveInfo = new LiveInfo();
    /**
     * Ensures that only the first onResume triggers checkLiveStatus; refresh runs its own check.
     */
    private boolean firstResume = true;

    public LiveRtcPresenterImpl(@NonNull Context context, @NonNull OnRtcMemberListener onRtcMemberListener) {
        this.context = context;
        FabicRecoverManager.init(context);
        // Recovery data is saved only while this presenter lives; onDestroy turns the flag off
        // again.
        FabicRecoverManager.saveRecoverData = true;
        rtcStreamManager = new RtcManager(onRtcMemberListener);
        // rtcCallback is a field initializer, so it is already built when this constructor body
        // runs.
        rtcStreamManager.setInitCallback(rtcCallback);
        recoverDataLoader = new RecoverDataLoader();
        recoverDataLoader.setCallback(this);
        // onDestroy sets this back to 3.
        HtConfig.modeType = 5;
        CmdSender.getInstance().senCmdNum(false);
        initConnection();

        UserBean user = DataRepository.getUser();
        // The drawable ID generator is installed only when a user is logged in; otherwise
        // DrawableIDGenerateTool keeps its previous state.
        if (null != user) {
            String xid = user.xid;
            //初始化画板ID生成器
            DrawableIDGenerateTool.setIDGenerator(new XidDrawableIdGenerator(this, xid));
        }

        // Built after rtcStreamManager so that it refers to the manager that was just created, and
        // bound to the constructing thread's looper.
        disposeHandler = new DisposeTimeHandler(rtcStreamManager);
    }

    /**
     * Runs a one-second loop that writes "disposeTime:" plus CmdSender.getTime() into the
     * RtcManager's extra info. StartLiveResultCallback starts the loop by sending what 0, and
     * StopLiveResultCallback ends it with removeMessages(0). The weak reference lets the loop stop
     * on its own once the manager has been collected, because nothing is rescheduled then.
     */
    static class DisposeTimeHandler extends Handler {
        private WeakReference<RtcManager> rtcRef;

        public DisposeTimeHandler(RtcManager rtcManager) {
            rtcRef = new WeakReference<>(rtcManager);
        }

        @Override
        public void handleMessage(Message msg) {
            RtcManager rtcManager = rtcRef.get();
            if (rtcManager != null) {
                rtcManager.setExtraInfo("disposeTime:" + CmdSender.getTime());
                // Each message schedules the next one, so one message sent at start keeps the loop
                // running until it is removed.
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    /**
     * Reads the token and socket URLs from the stored user. With no user, neither is set and the
     * socket is not initialized, but the callback handler is still created.
     */
    private void initConnection() {
        List<String> urls = new ArrayList<>();

        UserBean user = DataRepository.getUser();
        socketManager = SocketManager.getInstance();
        if (null != user) {
            token = user.accessToken;
            String webSocket = user.websocket;

            try {
                // user.websocket is parsed as a JSON array of strings, one URL per element; if the
                // string is malformed, the exception is logged and init runs with an empty list.
                JSONArray jsonArray = new JSONArray(webSocket);
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    urls.add(jsonArray.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (socketManager != null) {
                // The kick listener is registered before init; the actual connect happens later in
                // connectSocket.
                socketManager.on("zhubo:kicked", kickListener);
            }
            socketManager.init(urls, token);
            socketManager.setMaxResetCount(4);
        }
        // The handler is reused when refresh calls this again, so a listener set through
        // setLiveListener survives a refresh.
        if (callbackHandler == null) {
            callbackHandler = new LiveCallbackHandler();
        }
    }

    /**
     * 发送message
     *
     * @param type 开始/停止直播或错误
     * @param msg  错误信息
     */
    final void sendHandlerMessage(int type, String msg) {
        // After onDestroy the handler is null, so late results are dropped silently; msg travels
        // as obj and is read back as a String for codes 18 and 20.
        if (callbackHandler != null) {
            Message msgObj = callbackHandler.obtainMessage();
            msgObj.what = type;
            msgObj.obj = msg;
            msgObj.sendToTarget();
        }
    }

    /**
     * Delivers results on the looper of the thread that built it.
     */
    static class LiveCallbackHandler extends Handler {
        /**
         * May be null; each case checks it, so a message that arrives with no listener set is
         * dropped, not kept for later.
         */
        private ILive.LiveListener liveListener;

        public void setLiveListener(ILive.LiveListener liveListener) {
            this.liveListener = liveListener;
        }

        public ILive.LiveListener getLiveListener() {
            return liveListener;
        }

        @Override
        public void handleMessage(Message msg) {
            ILive.LiveListener liveListener = getLiveListener();
            // Codes 17 start success, 18 start failure, 19 stop success, 20 stop failure, 21
            // kicked; any other code, such as an RtcStartCallback.onFail errType outside this set,
            // is ignored.
            switch (msg.what) {
                case 18:
                    if (liveListener != null) {
                        liveListener.onStartLiveFail((String) msg.obj);
                    }
                    break;
                case 17:
                    if (liveListener != null) {
                        liveListener.onStartLiveSuccess();
                    }
                    break;
                case 20:
                    if (liveListener != null) {
                        liveListener.onStopLiveFail((String) msg.obj);
                    }
                    break;
                case 19:
                    if (liveListener != null) {
                        liveListener.onStopLiveSuccess();
                    }
                    break;
                case 21:
                    if (liveListener != null) {
                        liveListener.onKickZhubo();
                    }
                    break;
            }
        }
    }

    private void connectSocket() {
        if (socketManager != null) {
            socketManager.conntect();
            // The flag is set right after the connect request, without waiting for the outcome.
            socketConnected = true;
        }
    }

    /**
     * Static so that the start and stop callbacks can restart heartbeat timing; it uses the user's
     * interval, or 60 when no user is stored.
     */
    static void sendHeartbeat() {
        UserBean user = DataRepository.getUser();
        int heartbeat = user == null ? 60 : user.heartbeat;

        //启动心跳计时
        CommonPresenterImpl.getInstance().sendHeartbeat(heartbeat);
    }

    private void disconnectSocket() {
        if (socketManager != null) {
            socketManager.disConnect();
            socketConnected = false;
        }
    }

    /**
     * Joins the RTC channel; called after a successful start and after init data reports action
     * "start".
     */
    final void initRtcState() {
        if (rtcStreamManager != null) {
            rtcStreamManager.joinChannel();
        }
    }

    private void checkLiveStatus() {
        // A new callback object is bound to this presenter for each check, so results from earlier
        // checks still act on the same presenter.
        CommonPresenterImpl.getInstance().checkLiving(new LiveStatusCheckCallback(this));
    }

    @Override
    public void cancelDrawPower(int cameraId, Callback callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.cancelPower(cameraId, callback);
        }
    }

    @Override
    public void closeAudio(int cameraId, Callback<String> callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.closeAudio(cameraId, callback);
        }
    }

    @Override
    public void closeRtc(Callback<String> callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.closeRtc(callback);
        }
    }

    @Override
    public void closeVideo(int cameraId, Callback<String> callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.closeVideo(cameraId, callback);
        }
    }

    /**
     * Failure path of RecoverDataLoader.RecoverCallback; it is reported only if a recover listener
     * has been set.
     */
    @Override
    public void failed(int errorCode, String errorMsg) {
        if (null != recoverListener) {
            recoverListener.onFail(errorCode, errorMsg);
        }
    }

    @Override
    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    @Override
    public List<RtcApplyEntity> getRtcApplyList() {
        // A fresh empty list is returned when there is no manager, so callers get no null for that
        // case.
        return rtcStreamManager == null ? new ArrayList<RtcApplyEntity>() : rtcStreamManager.getApplyList();
    }

    @Override
    public List<RtcUserEntity> getRtcUserEntityList() {
        return rtcStreamManager == null ? new ArrayList<RtcUserEntity>() : rtcStreamManager.getRtcUserList();
    }

    @Override
    public void giveDrawPower(int cameraId, Callback callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.givePower(cameraId, callback);
        }
    }

    @Override
    public void kick(int cameraId, Callback<String> callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.kickUser(cameraId, callback);
        }
    }

    /**
     * Still called by StopLiveResultCallback on stop success.
     */
    @Override
    @Deprecated
    public void multiMediaReset() {
        if (rtcStreamManager != null) {
            rtcStreamManager.multiMediaReset();
        }
    }

    /**
     * Tears down in order: local state, whiteboard, RTC, dispatchers and singletons, socket, then
     * the callback handler, so that late results find a null handler.
     */
    @Override
    public void onDestroy() {
        initInfo = null;
        rtcCallback = null;
        liveInfo = null;
        HtConfig.modeType = 3;
        LiveDurationManager.getInstance().release();
        living = false;
        if (whiteBoardPresenter != null) {
            whiteBoardPresenter.destroy();
        }
        if (rtcStreamManager != null) {
            rtcStreamManager.destroy();
        }
        DrawableIDGenerateTool.release();
        //清空所监听的事件
        LiveEventDispatcher.getInstance().clear();
        CommonPresenterImpl.getInstance().destory();
        FabicRecoverManager.saveRecoverData = false;
        // The kick listener is removed before disconnecting, so a kick sent during teardown is not
        // delivered.
        if (socketManager != null) {
            socketManager.off("zhubo:kicked", kickListener);
        }
        disconnectSocket();
        socketManager.destroy();
        socketManager = null;
        MemberCommendSendManager.getInstance().destroy();
        if (null != callbackHandler) {
            // Pending result messages are discarded, and nulling the handler makes later
            // sendHandlerMessage calls no-ops.
            callbackHandler.removeCallbacksAndMessages(null);
            callbackHandler = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onPause(boolean backMainRtc) {
    }

    /**
     * The whiteboard presenter must be a WhiteBoardPresenterImpl, or the cast throws
     * ClassCastException. With no whiteboard presenter, nothing is restored or reported. The
     * success flag is false when detailBean is null.
     */
    @Override
    public void onRecover(String pageId, DocDetailBean detailBean) {
        if (whiteBoardPresenter != null) {
            ((WhiteBoardPresenterImpl) whiteBoardPresenter).recoverPageData(detailBean, pageId);
            if (null != recoverListener) {
                recoverListener.onRecoverSuccess(detailBean != null);
            }
        }
    }

    @Override
    public void onResume() {
        // Reconnects on every resume while the socket is marked disconnected.
        if (!socketConnected) {
            connectSocket();
        }
        if (firstResume) {
            //检测直播状态
            checkLiveStatus();
            firstResume = false;
        }
    }

    @Override
    public void openAudio(int cameraId, Callback<String> callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.openAudio(cameraId, callback);
        }
    }

    @Override
    public void openRtc(Callback<String> callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.openRtc(callback);
        }
    }

    @Override
    public void openVideo(int cameraId, Callback<String> callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.openVideo(cameraId, callback);
        }
    }

    /**
     * Resets the session and starts over: it clears state and recovery data, stops the duration
     * timer and RTC, rebuilds the connection from the current user so that a new token or URL list
     * takes effect, reconnects, and checks live status whatever firstResume holds.
     */
    @Override
    public void refresh() {
        living = false;
        socketConnected = false;
        // Rebuilt by LiveInitResultCallback when the status check succeeds.
        liveInfo = null;
        FabicRecoverManager.reset();
        LiveDurationManager.getInstance().stop();
        if (whiteBoardPresenter != null) {
            whiteBoardPresenter.reset();
            whiteBoardPresenter.setIsDraw(true);
        }
        if (rtcStreamManager != null) {
            rtcStreamManager.stopRtc();
        }
        disconnectSocket();
        initConnection();
        connectSocket();
        checkLiveStatus();
    }

    @Override
    public void setLiveDurationListener(OnLiveDurationListener durationListener) {
        // Listeners added through these setters are dropped by LiveEventDispatcher.clear() in
        // onDestroy.
        LiveEventDispatcher.getInstance().addListener(4104, durationListener);
    }

    @Override
    public void setLiveListener(ILive.LiveListener liveListener) {
        // Has no effect after onDestroy, because the handler is then null.
        if (null != callbackHandler) {
            callbackHandler.setLiveListener(liveListener);
        }
    }

    @Override
    public void setRtcErrorListener(OnRtcErrorListener rtcErrorListener) {
        LiveEventDispatcher.getInstance().addListener(4099, rtcErrorListener);
    }

    @Override
    public void setRtcMediaStatusListener(OnRtcMediaStatusListener listener) {
        LiveEventDispatcher.getInstance().addListener(4100, listener);
    }

    @Override
    public void setRtcStatusListener(OnRtcStatusListener statusListener) {
        LiveEventDispatcher.getInstance().addListener(4112, statusListener);
    }

    @Override
    public void setWhiteBoardPresenter(IWhiteBoard.WhiteBoardPresenter presenter) {
        whiteBoardPresenter = presenter;
    }

    @Override
    public void setWhiteboardPowerListener(OnWhiteboardPowerListenter listenter) {
        if (rtcStreamManager != null) {
            rtcStreamManager.setWhiteboardPowerListener(listenter);
        }
    }

    @Override
    public void setWhiteboardRecoverListener(OnWhiteboardRecoverListener listener) {
        recoverListener = listener;
    }

    @Override
    public void startLive() {
        // While already living, the call is ignored and no message is posted.
        if (!living) {
            CommonPresenterImpl.getInstance().checkLiving(new StartLiveCheckCallback(this));
        }
    }

    @Override
    public void stopLive() {
        // When not living, stop failure (code 20) is reported at once without contacting the
        // server. Otherwise the camera and streaming are stopped before the server stop request,
        // and living is cleared only on stop success.
        if (!living) {
            sendHandlerMessage(20, "未开始直播");
        } else {
            CmdSender.getInstance().closeCamera();
            CmdSender.getInstance().stopCameraStreaming();
            CmdSender.getInstance().stopLive(new StopLiveResultCallback(this));
        }
    }

    @Override
    public void swapCamera() {
        if (rtcStreamManager != null) {
            rtcStreamManager.switchCamera();
        }
    }

    @Override
    public void up(int cameraId, Callback<String> callback) {
        if (rtcStreamManager != null) {
            rtcStreamManager.upUser(cameraId, callback);
        }
    }

    /**
     * Field initializers run before the constructor body, wherever they appear in the class, so
     * both rtcCallback and kickListener exist before the constructor and initConnection use them.
     */
    private RtcController.RtcCallback rtcCallback = new RtcStartCallback(this);

    /********************************* socket listener start *****************************************/

    private Emitter.Listener kickListener = new KickedListener(this);
    /********************************* socket listener end *****************************************/
}
