/*
 * Turns streaming, live-state and RTC member events into numeric state reports sent through
 * UZModuleContext listeners, and shows each RTC user's video as a tile in the current window. The
 * Gson, chat and QA helpers are built lazily on first use and then reused. Each listener context
 * stays null until it is assigned, and while it is null the matching events are dropped without
 * error. When the module is cleaned, the socket singleton and the chat presenter are destroyed
 * before the base cleanup runs.
 */
package com.lanvato.zalrerex;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvato.zalrerex.Utils.MouleUtil;
import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.interfaces.IChat;
import com.zalrerex.cloudlivepublish.interfaces.ILive;
import com.zalrerex.cloudlivepublish.interfaces.IQA;
import com.zalrerex.cloudlivepublish.interfaces.IWhiteBoard;
import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.presenter.ChatPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.QAPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.SocketManager;
import com.zalrerex.cloudlivepublish.rtc.LiveRtcPresenterImpl;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.livepublish.event.PublishStreamListener;
import com.zalrerex.livepublish.view.AspectTextureView;
import com.zalrerex.whiteboard.listener.OnRedoableEditListener;
import com.zalrerex.whiteboard.listener.OnUndoableEditListener;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementing all these listener interfaces lets one object receive every library's events, and
 * each handler maps its event to a fixed number that the receiving side must decode.
 */
public class BaseZalreRexModule extends UZModule implements OnRedoableEditListener, OnUndoableEditListener, PublishStreamListener, ILive.LiveListener, IQA.SendMessageCallback, OnRtcMemberListener {

    LiveRtcPresenterImpl rtcPresenter;
    AspectTextureView textureView;
    ILive.LivePresenter livePresenter;
    /**
     * Stream and live reports use separate contexts, so the same number means different things in
     * each. For example, 6 is a stream open success here but a failed live start in
     * bLiveStateListener.
     */
    UZModuleContext bStreamListener;
    UZModuleContext bLiveStateListener;
    private IChat.ChatPresenter chatPresenter;
    private Gson gson;

    /**
     * User events and apply events share this context, so their states are kept apart: user events
     * use 1 to 4 and apply events use 5 and 6.
     */
    protected UZModuleContext rtcMemberListener;
    /** The RTC videos shown, by user xid. */
    private final Map<Integer, View> rtcViews = new LinkedHashMap<>();
    IWhiteBoard.WhiteBoardPresenter mWhiteBoardPresenterImpl;

    public BaseZalreRexModule(UZWebView webView) {
        super(webView);
    }

    private IQA.QAPresenter qaPresenter;

    /**
     * The presenter gets this module as its send-message callback, so its results arrive at
     * onSendMessageSuccess and onSendMessageFail.
     */
    protected IQA.QAPresenter getBQAPresenter() {
        if (qaPresenter == null) {
            qaPresenter = new QAPresenterImpl(this);
        }
        return qaPresenter;
    }

    protected IChat.ChatPresenter getChatPresenter() {
        if (chatPresenter == null) {
            chatPresenter = new ChatPresenterImpl();
        }
        return chatPresenter;
    }

    protected Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * An existing view is kept, so repeated calls reuse the one texture view built on the module's
     * context.
     */
    protected void initTextureView() {
        if (textureView == null) {
            textureView = new AspectTextureView(context());
        }
    }

    @Override
    public void onRedoableChange(boolean isRedoable) {
    }

    @Override
    public void onUndoableChange(boolean isUndoable) {
    }

    @Override
    public void onStreamOpenSuccess() {
        streamListenerBack(6);
    }

    @Override
    public void onStreamOpenFail() {
        streamListenerBack(7);
    }

    @Override
    public void onStreamWritFail() {
        streamListenerBack(8);
    }

    @Override
    public void onStreamCloseSuccess() {
        streamListenerBack(9);
    }

    @Override
    public void onStreamCloseFail() {
        streamListenerBack(10);
    }

    @Override
    public void onStreamReconnecting() {
        streamListenerBack(1);
    }

    @Override
    public void onStreamReconnectSuccess() {
        streamListenerBack(2);
    }

    @Override
    public void onStreamReconnectFail() {
        streamListenerBack(4);
    }

    /**
     * The state goes into a map under "state". For example, a failed reconnect sends {state: 4}.
     */
    private void streamListenerBack(int streamState) {
        if (bStreamListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("state", streamState);
            MouleUtil.succes(bStreamListener, par, false);
        }
    }

    @Override
    public void onStartLiveSuccess() {
        liveListenerBack(5, null);
    }

    @Override
    public void onStartLiveFail(String msg) {
        liveListenerBack(6, msg);
    }

    @Override
    public void onStopLiveSuccess() {
        liveListenerBack(7, null);
    }

    @Override
    public void onStopLiveFail(String msg) {
        liveListenerBack(8, msg);
    }

    @Override
    public void onKickZhubo() {

    }

    /**
     * "reason" is added only for a non-empty err. For example, onStartLiveFail("x") sends {status:
     * 6, reason: "x"}, while onStartLiveSuccess sends just {status: 5}.
     */
    private void liveListenerBack(int statu, String err) {
        if (bLiveStateListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("status", statu);
            if (!TextUtils.isEmpty(err)) {
                par.put("reason", err);
            }
            MouleUtil.succes(bLiveStateListener, par, false);
        }
    }

    @Override
    public void onSendMessageSuccess() {
    }

    @Override
    public void onSendMessageFail(int code, String message) {
    }

    @Override
    public void onKick(RtcUserEntity rtcUserEntity) {
        // The tile is updated before the listener hears of the event, so the window already
        // reflects the change when the report goes out.
        showRtcView(rtcUserEntity, null);
        rtcUserCallBack(1,rtcUserEntity);
    }

    @Override
    public void onUp(RtcUserEntity rtcUserEntity, View view) {
        showRtcView(rtcUserEntity, view);
        rtcUserCallBack(2,rtcUserEntity);
    }

    @Override
    public void onDown(RtcUserEntity rtcUserEntity) {
        showRtcView(rtcUserEntity, null);
        rtcUserCallBack(3,rtcUserEntity);
    }

    /**
     * The reason is not forwarded, so every offline reason reports the same state 4.
     */
    @Override
    public void onOffline(RtcUserEntity rtcUserEntity, int reason) {
        showRtcView(rtcUserEntity, null);
        rtcUserCallBack(4,rtcUserEntity);
    }

    /**
     * Shows the user's RTC video in the window, a 160x120 tile right of those already shown, or
     * with no view takes it away.
     */
    private void showRtcView(RtcUserEntity rtcUserEntity, View view) {
        if (rtcUserEntity == null) {
            return;
        }
        // Any earlier tile for the same xid is removed first, so a user who goes up twice ends up
        // with one tile rather than two.
        removeViewFromCurWindow(rtcViews.remove(rtcUserEntity.getXid()));
        if (view != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(160, 120);
            // The margin is computed after the removal and before the put, so it counts only the
            // other users' tiles. With two tiles already shown, a third gets leftMargin 320 and
            // the map then holds three.
            params.leftMargin = 160 * rtcViews.size();
            rtcViews.put(rtcUserEntity.getXid(), view);
            insertViewToCurWindow(view, params);
        }
    }

    @Override
    public void onApply(RtcApplyEntity rtcApplyEntity) {
        rtcApplyCallBack(5,rtcApplyEntity);
    }

    @Override
    public void onCancle(RtcApplyEntity rtcApplyEntity) {
        rtcApplyCallBack(6,rtcApplyEntity);
    }

    private void rtcUserCallBack(int rtcState, RtcUserEntity rtcUserEntity) {
        if (rtcMemberListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("state", rtcState);
            // The entity travels as a JSON string inside the map, not as nested fields, so the
            // receiving side must parse it again.
            par.put("userEntity", getGson().toJson(rtcUserEntity));
            MouleUtil.succes(rtcMemberListener, par, true);
        }
    }

    private void rtcApplyCallBack(int rtcState, RtcApplyEntity rtcApplyEntity) {
        if (rtcMemberListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("state", rtcState);
            par.put("applyEntity", getGson().toJson(rtcApplyEntity));
            MouleUtil.succes(rtcMemberListener, par, true);
        }

    }

    @Override
    protected void onClean() {
        // The chat presenter is set to null after being destroyed, so a later getChatPresenter
        // call builds a fresh one instead of returning the destroyed instance.
        SocketManager socketManager = SocketManager.getInstance();
        socketManager.destroy();
        if (chatPresenter != null) {
            chatPresenter.destroy();
            chatPresenter = null;
        }

        super.onClean();
    }

}
