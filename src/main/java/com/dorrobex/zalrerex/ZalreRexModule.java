/*
 * Connects a JavaScript page in a UZWebView to the HtSdk live and playback classroom SDK. Most
 * jsmethod_ methods read their arguments from a UZModuleContext, call the SDK, and answer by
 * calling success with a JSONObject on that same context. jsmethod_init starts live mode and
 * jsmethod_initPlayback starts playback. Both create black FrameLayout containers for the
 * whiteboard and the video, add them to the window and pass them to the SDK's init; resetView,
 * bringToFront, close and onClean then share those container fields. The listener methods each
 * register an SDK or socket listener that holds on to the calling context, so one JS call can
 * receive many event objects, usually told apart by an event or eventType key. RTC stage views
 * arrive through the member listener and stay in stageViews until the user leaves the stage or
 * close runs.
 */
package com.dorrobex.zalrerex;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.config.ADConfig;
import com.zalrerex.sdk.config.VideoViewConfig;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtBroadcastListener;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchPlaybackMsgListener;
import com.zalrerex.sdk.event.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.event.OnLiveDurationListener;
import com.zalrerex.sdk.event.OnPlayerLoadStateChangeListener;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.event.PlaybackBroadcastListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.http.PreDataRequestManager;
import com.zalrerex.sdk.model.PreDataForPlaybackInitModel;
import com.zalrerex.sdk.module.AlbumItemEntity;
import com.zalrerex.sdk.module.BroadcastEntity;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.sdk.module.LotteryResult;
import com.zalrerex.sdk.module.NoticeEntity;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.QuestionEntity;
import com.zalrerex.sdk.module.RollEntity;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.module.VideoModeType;
import com.zalrerex.sdk.module.VoteEntity;
import com.zalrerex.sdk.module.VotePubEntity;
import com.zalrerex.sdk.rtc.RtcOperatorProxy;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;
import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import io.socket.emitter.Emitter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZalreRexModule extends UZModule {
    /**
     * Whiteboard container for live mode. jsmethod_init builds it and passes it as the first
     * container to the SDK's init; resetView resizes it, bringToFront raises it, close takes it
     * out of the window and onClean sets it to null. It is null until jsmethod_init runs, and
     * resetView and bringToFront both check for that.
     */
    private FrameLayout livepptContainer;
    /**
     * Video container for live mode, with the same life cycle as livepptContainer. It is the
     * second container passed to the SDK's init, and clicks on it produce the videoTouch event.
     */
    private FrameLayout livevideoViewContainer;

    /**
     * Whiteboard container for playback, built by jsmethod_initPlayback. Live and playback fields
     * are separate, so when both exist, resetView and bringToFront act on both of them.
     */
    private FrameLayout playbackpptContainer;
    /**
     * Playback video container, the second container passed to the SDK's init together with
     * TFMode.PLAYBACK_NORMAL.
     */
    private FrameLayout playbackvideoViewContainer;

    /**
     * The ad video's container, null until setADVideoContainer.
     */
    private FrameLayout adVideoContainer;

    /**
     * The stage users' videos shown in the window, by xid.
     */
    private final Map<Integer, View> stageViews = new LinkedHashMap<>();

    /**
     * The module is bound to the web view the host passes in; context(), used by both init methods
     * to build views, comes from the UZModule base class.
     */
    public ZalreRexModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Returns the current room as one JSON object. Each nested entity is turned into JSON text by
     * Gson and parsed back, so JS receives a nested object rather than a string, or null for an
     * entity the room does not have.
     */
    public void jsmethod_getRoomInfo(UZModuleContext uzContext) {
        RoomInfo roomInfo = HtSdk.getInstance().getRoomInfo();
        JSONObject ret = new JSONObject();
        try {
            // action, roomid, liveTitle, disableall and startTime are copied exactly as the
            // getters return them. Only user, zhuBo, noticeEntity and rollEntity go through Gson.
            ret.put("action", roomInfo.getAction());
            ret.put("roomid", roomInfo.getRoomid());

            // A separate Gson instance serializes each entity, so the four conversions do not
            // depend on each other.
            Gson userGson = new Gson();
            String userStr = userGson.toJson(roomInfo.getUser());
            ret.put("user", new JSONTokener(userStr).nextValue());

            Gson zhuboGson = new Gson();
            String zhuboStr = zhuboGson.toJson(roomInfo.getZhuBo());
            ret.put("zhuBo", new JSONTokener(zhuboStr).nextValue());

            ret.put("liveTitle", roomInfo.getLiveTitle());

            Gson noticeGson = new Gson();
            String noticeStr = noticeGson.toJson(roomInfo.getNoticeEntity());
            ret.put("noticeEntity", new JSONTokener(noticeStr).nextValue());

            Gson rollGson = new Gson();
            String rollEntityStr = rollGson.toJson(roomInfo.getRollEntity());
            ret.put("rollEntity", new JSONTokener(rollEntityStr).nextValue());

            ret.put("disableall", roomInfo.getDisableall());
            ret.put("startTime", roomInfo.getStartTime());

            // If any put or parse above throws JSONException, this success call is skipped and JS
            // gets no room object at all. The same catch-and-print rule holds for every method in
            // this class.
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 获取房间初始化信息
    public void jsmethod_getInitLiveStatus(UZModuleContext uzContext) {
        JSONObject ret = new JSONObject();
        try {
            // The status goes to JS exactly as getInitLiveStatus returns it; it is not mapped to a
            // name.
            ret.put("status", HtSdk.getInstance().getInitLiveStatus());
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 做为 Callback 基础
    public void callback(UZModuleContext uzModuleContext, String event, String msg) {
        // Event wrapper used by the live listener. For example, onLaunch arrives as
        // {"event":"onLaunch"}, while onInitFail("bad token") arrives as
        // {"event":"onInitFail","msg":"bad token"}.
        JSONObject ret = new JSONObject();
        try {
            ret.put("event", event);
            // A null or empty msg leaves the key out entirely instead of sending an empty string.
            if (!TextUtils.isEmpty(msg)) {
                ret.put("msg", msg);
            }
            uzModuleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 设置监听器
    public void jsmethod_setLiveListener(final UZModuleContext uzContext) {
        // Registers one LiveInListener for six events. Each event forwards its own name through
        // callback on the context of this call, and only onInitFail adds a msg.
        HtSdk.getInstance().setLiveListener(new LiveInListener() {
            @Override
            public void onLaunch() {
                callback(uzContext, "onLaunch", null);
            }

            @Override
            public void onInitFail(String msg) {
                callback(uzContext, "onInitFail", msg);
            }

            @Override
            public void onLiveStart() {
                callback(uzContext, "onLiveStart", null);
            }

            @Override
            public void onLiveStop() {
                callback(uzContext, "onLiveStop", null);
            }

            @Override
            public void memberForceout() {
                callback(uzContext, "memberForceout", null);
            }

            @Override
            public void memberKick() {
                callback(uzContext, "memberKick", null);
            }
        });
    }

    // 初始化
    public void jsmethod_init(final UZModuleContext uzModuleContext) {
        // With no videoRect, the video box is 300x300 at 0,0. With a videoRect, a missing x or y
        // becomes 0 and a missing w or h becomes 300, key by key.
        JSONObject videoRect = uzModuleContext.optJSONObject("videoRect");
        int videoX = 0;
        int videoY = 0;
        int videoW = 300;
        int videoH = 300;
        if (videoRect != null) {
            videoX = videoRect.optInt("x");
            videoY = videoRect.optInt("y");
            videoW = videoRect.optInt("w",300);
            videoH = videoRect.optInt("h", 300);
        }

        // Unlike videoRect, w and h here have no per-key default. A whiteBoardRect without w gives
        // a width of 0, because that is optInt's own default; the 100x100 fallback applies only
        // when whiteBoardRect is absent.
        JSONObject whiteBoardRect = uzModuleContext.optJSONObject("whiteBoardRect");
        int whiteBoardRectX = 0;
        int whiteBoardRectY = 0;
        int whiteBoardRectW = 100;
        int whiteBoardRectH = 100;
        if (whiteBoardRect != null) {
            whiteBoardRectX = whiteBoardRect.optInt("x");
            whiteBoardRectY = whiteBoardRect.optInt("y");
            whiteBoardRectW = whiteBoardRect.optInt("w");
            whiteBoardRectH = whiteBoardRect.optInt("h");
        }

        // A new pair of black containers is built on each call and the fields are pointed at them.
        // These are the exact views passed to the SDK's init below.
        livepptContainer = new FrameLayout(context());
        livepptContainer.setBackgroundColor(Color.BLACK);
        livevideoViewContainer = new FrameLayout(context());
        livevideoViewContainer.setBackgroundColor(Color.BLACK);

        // The rect numbers become width, height, leftMargin and topMargin directly, with no
        // dipToPix step. For example, videoRect {x:10,y:20,w:320,h:180} gives a 320x180 box offset
        // 10 across and 20 down.
        RelativeLayout.LayoutParams pptParams = new RelativeLayout.LayoutParams(
                whiteBoardRectW,
                whiteBoardRectH
        );
        pptParams.leftMargin = whiteBoardRectX;
        pptParams.topMargin = whiteBoardRectY;
        // The params are set on the view and also passed to the insert call, so resetView later
        // finds RelativeLayout params, which it handles through the MarginLayoutParams branch.
        livepptContainer.setLayoutParams(pptParams);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                videoW,
                videoH
        );
        videoParams.leftMargin = videoX;
        videoParams.topMargin = videoY;
        livevideoViewContainer.setLayoutParams(videoParams);

        // fixedOn and fixed are read once and passed unchanged to both inserts, so the whiteboard
        // and the video always get the same placement settings.
        String fixedOn = uzModuleContext.optString("fixedOn");
        boolean fixed = uzModuleContext.optBoolean("fixed");
        // Both containers are in the window before the SDK's init receives them.
        insertViewToCurWindow(livepptContainer, pptParams, fixedOn, fixed);
        insertViewToCurWindow(livevideoViewContainer, videoParams, fixedOn, fixed);


        // Click events reuse the init context. After the {status:true} result, the same JS
        // callback can receive {eventType:"whiteBoardTouch"} or {eventType:"videoTouch"} any
        // number of times, so the JS side has to check eventType before status.
        livepptContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("eventType", "whiteBoardTouch");
                    uzModuleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        livevideoViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("eventType", "videoTouch");
                    uzModuleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The token is passed to init as read; nothing here checks that it is present.
        String accessToken = uzModuleContext.optString("accessToken");

        // mode selects the TFMode: "normal" or a missing key gives LIVE_NORMAL, "mix" gives
        // LIVE_MIX and "rtc" gives LIVE_RTC. Any other string keeps the LIVE_NORMAL value set
        // before the switch, because the switch has no default branch.
        String mode = uzModuleContext.optString("mode", "normal");

        TFMode tfMode = TFMode.LIVE_NORMAL;
        switch (mode) {
            case "normal":
                tfMode = TFMode.LIVE_NORMAL;
                break;
            case "mix":
                //混合直播模式
                tfMode = TFMode.LIVE_MIX;
                break;
            case "rtc":
                //互动模式(rtc)
                tfMode = TFMode.LIVE_RTC;
                break;
        }



        // The argument order is whiteboard container, then video container.
        HtSdk.getInstance().init(livepptContainer, livevideoViewContainer, accessToken, tfMode);

        // status true only means init was called. It is sent as soon as init returns, without
        // waiting for the live listener's onLaunch or onInitFail.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            uzModuleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onResume runs on every init call, after the result has been sent.
        HtSdk.getInstance().onResume();
    }

    public void jsmethod_resetView(UZModuleContext uzContext) {
        // Applies videoRect to both video containers and whiteBoardRect to both whiteboard
        // containers. It skips any container that is null and any rect that is absent. w and h
        // pass through parseCssPixel and then dipToPix, and a missing one passes the string "auto"
        // to parseCssPixel. x and y pass only through dipToPix, with 0 as the default.
        JSONObject videoRect = uzContext.optJSONObject("videoRect");
        if (null != videoRect) {
            if (null != livevideoViewContainer) {
                ViewGroup.LayoutParams viewParams = livevideoViewContainer.getLayoutParams();
                // The existing params object is edited in place. AbsoluteLayout params take x and
                // y. Any other params type is cast to MarginLayoutParams and takes leftMargin and
                // topMargin, so params of neither kind would make the cast throw
                // ClassCastException.
                if (viewParams instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) viewParams;
                    params.width = UZUtility.dipToPix(UZUtility.parseCssPixel(videoRect.optString("w", "auto")));
                    params.height = UZUtility.dipToPix(UZUtility.parseCssPixel(videoRect.optString("h", "auto")));
                    params.x = UZUtility.dipToPix(videoRect.optInt("x", 0));
                    params.y = UZUtility.dipToPix(videoRect.optInt("y", 0));
                    // setLayoutParams is called again with the same edited object so that Android
                    // requests a new layout for the change.
                    livevideoViewContainer.setLayoutParams(params);
                } else {
                    // RelativeLayout params set by either init method arrive here, since they
                    // extend MarginLayoutParams.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewParams;
                    params.width = UZUtility.dipToPix(UZUtility.parseCssPixel(videoRect.optString("w", "auto")));
                    params.height = UZUtility.dipToPix(UZUtility.parseCssPixel(videoRect.optString("h", "auto")));
                    params.leftMargin = UZUtility.dipToPix(videoRect.optInt("x", 0));
                    params.topMargin = UZUtility.dipToPix(videoRect.optInt("y", 0));
                    livevideoViewContainer.setLayoutParams(params);
                }
            }
            // The playback video container gets the same videoRect, so live and playback video
            // boxes move together when both exist.
            if (null != playbackvideoViewContainer) {
                ViewGroup.LayoutParams viewParams = playbackvideoViewContainer.getLayoutParams();
                if (viewParams instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) viewParams;
                    params.width = UZUtility.dipToPix(UZUtility.parseCssPixel(videoRect.optString("w", "auto")));
                    params.height = UZUtility.dipToPix(UZUtility.parseCssPixel(videoRect.optString("h", "auto")));
                    params.x = UZUtility.dipToPix(videoRect.optInt("x", 0));
                    params.y = UZUtility.dipToPix(videoRect.optInt("y", 0));
                    playbackvideoViewContainer.setLayoutParams(params);
                } else {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewParams;
                    params.width = UZUtility.dipToPix(UZUtility.parseCssPixel(videoRect.optString("w", "auto")));
                    params.height = UZUtility.dipToPix(UZUtility.parseCssPixel(videoRect.optString("h", "auto")));
                    params.leftMargin = UZUtility.dipToPix(videoRect.optInt("x", 0));
                    params.topMargin = UZUtility.dipToPix(videoRect.optInt("y", 0));
                    playbackvideoViewContainer.setLayoutParams(params);
                }
            }
        }
        // whiteBoardRect is handled independently of videoRect, so JS can move one box without
        // touching the other.
        JSONObject whiteBoardRect = uzContext.optJSONObject("whiteBoardRect");
        if (null != whiteBoardRect) {
            // Same two params cases as for the video containers, applied to the live whiteboard.
            if (null != livepptContainer) {
                ViewGroup.LayoutParams viewParams = livepptContainer.getLayoutParams();
                if (viewParams instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) viewParams;
                    params.width = UZUtility.dipToPix(UZUtility.parseCssPixel(whiteBoardRect.optString("w", "auto")));
                    params.height = UZUtility.dipToPix(UZUtility.parseCssPixel(whiteBoardRect.optString("h", "auto")));
                    params.x = UZUtility.dipToPix(whiteBoardRect.optInt("x", 0));
                    params.y = UZUtility.dipToPix(whiteBoardRect.optInt("y", 0));
                    livepptContainer.setLayoutParams(params);
                } else {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewParams;
                    params.width = UZUtility.dipToPix(UZUtility.parseCssPixel(whiteBoardRect.optString("w", "auto")));
                    params.height = UZUtility.dipToPix(UZUtility.parseCssPixel(whiteBoardRect.optString("h", "auto")));
                    params.leftMargin = UZUtility.dipToPix(whiteBoardRect.optInt("x", 0));
                    params.topMargin = UZUtility.dipToPix(whiteBoardRect.optInt("y", 0));
                    livepptContainer.setLayoutParams(params);
                }
            }
            // Same again for the playback whiteboard; it gets exactly the rect the live whiteboard
            // got.
            if (null != playbackpptContainer) {
                ViewGroup.LayoutParams viewParams = playbackpptContainer.getLayoutParams();
                if (viewParams instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) viewParams;
                    params.width = UZUtility.dipToPix(UZUtility.parseCssPixel(whiteBoardRect.optString("w", "auto")));
                    params.height = UZUtility.dipToPix(UZUtility.parseCssPixel(whiteBoardRect.optString("h", "auto")));
                    params.x = UZUtility.dipToPix(whiteBoardRect.optInt("x", 0));
                    params.y = UZUtility.dipToPix(whiteBoardRect.optInt("y", 0));
                    playbackpptContainer.setLayoutParams(params);
                } else {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewParams;
                    params.width = UZUtility.dipToPix(UZUtility.parseCssPixel(whiteBoardRect.optString("w", "auto")));
                    params.height = UZUtility.dipToPix(UZUtility.parseCssPixel(whiteBoardRect.optString("h", "auto")));
                    params.leftMargin = UZUtility.dipToPix(whiteBoardRect.optInt("x", 0));
                    params.topMargin = UZUtility.dipToPix(whiteBoardRect.optInt("y", 0));
                    playbackpptContainer.setLayoutParams(params);
                }
            }
        }
    }

    //调整接入的直播帧的上下关系
    public void jsmethod_bringToFront(UZModuleContext uzContext) {
        // type "video" raises both video containers and type "whiteBoard" raises both whiteboard
        // containers, each only if it exists; any other type changes nothing. View.bringToFront
        // puts the view above its siblings in the same parent.
        String type = uzContext.optString("type");
        if ("video".equals(type)) {
            if (null != livevideoViewContainer) {
                livevideoViewContainer.bringToFront();
            }
            if (null != playbackvideoViewContainer) {
                playbackvideoViewContainer.bringToFront();
            }
        }
        if ("whiteBoard".equals(type)) {
            if (null != livepptContainer) {
                livepptContainer.bringToFront();
            }
            if (null != playbackpptContainer) {
                playbackpptContainer.bringToFront();
            }
        }

    }


    // 做为 Callback 基础

    public void callback(UZModuleContext uzContext, String eventType, String mode, String onVideoModeChanging) {
        // Event wrapper for video changes. Like the two-argument version, it leaves out any key
        // whose value is null or empty, so onCameraShow arrives as {"event":"onCameraShow"} alone.
        JSONObject ret = new JSONObject();
        try {
            ret.put("event", eventType);
            if (!TextUtils.isEmpty(mode)) {
                ret.put("mode", mode);
            }
            if (!TextUtils.isEmpty(onVideoModeChanging)) {
                ret.put("onVideoModeChanging", onVideoModeChanging);
            }
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes the live, playback and ad containers, then releases the SDK. The fields keep their
     * references until onClean.
     */
    public void jsmethod_close(UZModuleContext uzContext) {
        // Everything is taken out of the window before the SDK is released.
        removeViewFromCurWindow(livepptContainer);
        removeViewFromCurWindow(livevideoViewContainer);
        removeViewFromCurWindow(playbackpptContainer);
        removeViewFromCurWindow(playbackvideoViewContainer);
        removeViewFromCurWindow(adVideoContainer);
        // stageViews is a LinkedHashMap, so tiles are removed in the order they were shown.
        for (View view : stageViews.values()) {
            removeViewFromCurWindow(view);
        }
        // Clearing the map means the next onUp tile starts at leftMargin 0 again.
        stageViews.clear();

        HtSdk.getInstance().release();
    }

    public String convertModeToString(int mode) {
        // Any mode other than the three constants, including an unknown future one, falls back to
        // "camera".
        String modeStr = "camera";
        if (mode == VideoModeType.CAMERA_MODE) {
            modeStr = "camera";
        } else if (mode == VideoModeType.DESKTOP_MODE) {
            modeStr = "desktop";
        } else if (mode == VideoModeType.RTC_MODE) {
            modeStr = "rtc";
        }
        return modeStr;
    }

    public void jsmethod_setOnVideoChangeListener(final UZModuleContext uzContext) {
        // Start and stop events carry one mode string under "mode". The changing event puts the
        // old mode under "mode" and the new mode under "onVideoModeChanging". The last three
        // events carry only their names.
        HtSdk.getInstance().setOnVideoChangeListener(new OnVideoChangeListener() {
            @Override
            public void onVideoStart(int mode) {
                callback(uzContext, "onVideoStart", convertModeToString(mode), null);
            }

            @Override
            public void onVideoStop(int mode) {
                callback(uzContext, "onVideoStop", convertModeToString(mode), null);
            }

            @Override
            public void onVideoModeChanging(int oldMode, int newMode) {
                // Example: oldMode DESKTOP_MODE and newMode RTC_MODE give
                // {"event":"onVideoModeChanging","mode":"desktop","onVideoModeChanging":"rtc"}.
                callback(uzContext, "onVideoModeChanging", convertModeToString(oldMode), convertModeToString(newMode));
            }

            @Override
            public void onVideoModeChanged() {
                callback(uzContext, "onVideoModeChanged", null, null);
            }

            @Override
            public void onCameraShow() {
                callback(uzContext, "onCameraShow", null, null);
            }

            @Override
            public void onCameraHide() {
                callback(uzContext, "onCameraHide", null, null);
            }
        });

    }

    //用户信息事件
    public void jsmethod_setOnUserEventListener(final UZModuleContext uzContext) {
        // Translates the JS cmdType into the socket event name; for example, "MEMBER_LEAVE"
        // becomes "member:leave" and "MEMBER_TOTAL" becomes "member:total". Each check uses equals
        // on the whole string, so at most one of them matches.
        String cmdType = uzContext.optString("cmdType");
        String realCmdType = "MEMBER_JOIN_OTHER";
        if ("MEMBER_JOIN_OTHER".equals(cmdType)) {
            realCmdType = "member:join:other";
        }
        if ("MEMBER_TOTAL".equals(cmdType)) {
            realCmdType = "member:total";
        }
        if ("MEMBER_LEAVE".equals(cmdType)) {
            realCmdType = "member:leave";
        }
        if ("MEMBER_KICK".equals(cmdType)) {
            realCmdType = "member:kick";
        }
        if ("MEMBER_FORCEOUT".equals(cmdType)) {
            realCmdType = "member:forceout";
        }
        // Every argument the socket emits goes into the result array as the JSON value it is.
        HtSdk.getInstance().on(realCmdType, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                JSONObject ret = new JSONObject();
                try {
                    JSONArray array = new JSONArray();
                    // Android's JSONObject.wrap keeps JSON values, strings and boxed primitives as
                    // they are, and turns collections, arrays and maps into JSONArray or
                    // JSONObject. An emit with a JSONObject and the number 5 therefore arrives as
                    // {"result":[{...},5]}, and an emit with no arguments gives {"result":[]}.
                    for (int i = 0;i < objects.length;i ++) {
                        array.put(JSONObject.wrap(objects[i]));
                    }
                    ret.put("result", array);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //发送聊天
    public void jsmethod_chatSend(final UZModuleContext uzContext) {
        // The text is emitted on "chat:send" exactly as read. Both outcomes go to JS through
        // success: status true with info holding the SDK result as an object, or status false with
        // info.msg holding the failure text.
        String text = uzContext.optString("text");
        HtSdk.getInstance().emit("chat:send", text, new Callback() {
            @Override
            public void success(Object object) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    Gson gson = new Gson();
                    // The result must serialize to a JSON object. If Gson produces an array, a
                    // quoted string or "null", the JSONObject constructor throws JSONException;
                    // that exception is caught and JS gets nothing for this send.
                    ret.put("info", new JSONObject(gson.toJson(object)));
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String failed) {
                // Failure is wrapped in the same {status, info} shape as success, so JS reads info
                // in both cases and uses status to tell them apart.
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false);
                    JSONObject msg = new JSONObject();
                    msg.put("msg", failed);
                    ret.put("info", msg);
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void jsmethod_setOnChatEventListener(final UZModuleContext uzModuleContext) {
        // Only cmdType "CHAT_ENABLE" changes the subscription to "chat:enable"; every other value,
        // including a missing one, listens on "chat:disable".
        String cmdType = uzModuleContext.optString("cmdType");
        String event = "chat:disable";
        if ("CHAT_DISABLE".equals(cmdType)) {

        }
        if ("CHAT_ENABLE".equals(cmdType)) {
            event = "chat:enable";
        }
        if ("CHAT_DISABLE_ALL".equals(cmdType)) {

        }
        if ("CHAT_ENABLE_ALL".equals(cmdType)) {

        }
        HtSdk.getInstance().on(event, new HtMessageListener() {
            @Override
            public void receiveBroadcast(JSONObject jsonObject) {
                JSONObject ret = new JSONObject();
                try {
                    // The broadcast JSONObject is nested unchanged under result, with no event
                    // key.
                    ret.put("result", jsonObject);
                    uzModuleContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //聊天消息分发监听
    public void jsmethod_setHtDispatchChatMessageListener(final UZModuleContext uzContext) {
        HtSdk.getInstance().setHtDispatchChatMessageListener(new HtDispatchChatMessageListener() {
            @Override
            public void receiveChatMessage(ChatEntity chatEntity) {
                // Each incoming ChatEntity is sent as a nested object under chatEntity. As in
                // chatSend, an entity that does not serialize to a JSON object is dropped by the
                // catch.
                JSONObject ret = new JSONObject();
                Gson gsonEntity = new Gson();
                try {
                    ret.put("chatEntity", new JSONObject(gsonEntity.toJson(chatEntity)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //提问
    public void jsmethod_questionAsk(final UZModuleContext uzContext) {
        // Emitted on "question:ask" as plain text; the reply uses the same status/info shape as
        // chatSend.
        String text = uzContext.optString("text");

        HtSdk.getInstance().emit("question:ask", text, new Callback() {
            @Override
            public void success(Object object) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    Gson gson = new Gson();
                    ret.put("info", new JSONObject(gson.toJson(object)));
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String failed) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false);
                    JSONObject msg = new JSONObject();
                    msg.put("msg", failed);
                    ret.put("info", msg);
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //回答
    public void jsmethod_questionReply(final UZModuleContext uzContext) {
        // The payload is the object {replyId, msg}. replyId comes from optInt, so it is 0 when
        // absent, and msg comes from the JS key text.
        JSONObject data = new JSONObject();
        try {
            data.put("replyId", uzContext.optInt("replyId"));
            data.put("msg", uzContext.optString("text"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike chatSend and questionAsk, the emitted payload here is a JSONObject rather than a
        // plain string. The result reaches JS in the same status/info shape.
        HtSdk.getInstance().emit("question:reply", data, new Callback() {
            @Override
            public void success(Object object) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    Gson gson = new Gson();
                    ret.put("info", new JSONObject(gson.toJson(object)));
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String failed) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false);
                    JSONObject msg = new JSONObject();
                    msg.put("msg", failed);
                    ret.put("info", msg);
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //问题消息分发监听器
    public void jsmethod_setHtDispatchQuestionListener(final UZModuleContext uzContext) {
        HtSdk.getInstance().setHtDispatchQuestionListener(new HtDispatchQuestionListener() {
            @Override
            public void receiveQuestion(QuestionEntity questionEntity) {
                // Each question arrives as a separate event on the context of this call.
                JSONObject ret = new JSONObject();
                Gson gson = new Gson();
                try {
                    // questionEntity is put as Gson's JSON text, so JS receives a string it must
                    // parse itself, unlike chatEntity, which arrives as an object.
                    ret.put("questionEntity", gson.toJson(questionEntity));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //投票
    public void jsmethod_sendVote(final UZModuleContext uzContext) {
        // vid and opts go to sendVote as strings, and opts is not parsed here. The outcome uses
        // the same status/info shape as chatSend.
        HtSdk.getInstance().sendVote(uzContext.optString("vid"), uzContext.optString("opts"), new Callback() {
            @Override
            public void success(Object object) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    Gson gson = new Gson();
                    ret.put("info", new JSONObject(gson.toJson(object)));
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String failed) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false);
                    JSONObject msg = new JSONObject();
                    msg.put("msg", failed);
                    ret.put("info", msg);
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //投票监听
    public void jsmethod_setHtVoteListener(final UZModuleContext uzContext) {
        // Both events use the key voteEntity and hold JSON text: a VoteEntity for voteStart and a
        // VotePubEntity for voteStop. The event value therefore decides how JS should read it.
        HtSdk.getInstance().setHtVoteListener(new HtVoteListener() {
            @Override
            public void voteStart(VoteEntity voteEntity) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "voteStart");
                    ret.put("voteEntity", new Gson().toJson(voteEntity));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void voteStop(VotePubEntity votePubEntity) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "voteStop");
                    ret.put("voteEntity", new Gson().toJson(votePubEntity));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //抽奖监听
    public void jsmethod_setHtLotteryListener(final UZModuleContext uzContext) {
        HtSdk.getInstance().setHtLotteryListener(new HtLotteryListener() {
            @Override
            public void lotteryStart() {
                // lotteryStart carries only its event name.
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "lotteryStart");
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void lotteryStop(LotteryResult lotteryResult) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "lotteryStop");
                    // The LotteryResult goes out as JSON text, not as a nested object.
                    ret.put("lotteryEntity", new Gson().toJson(lotteryResult));
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //鲜花
    public void jsmethod_sendFlower(final UZModuleContext uzContext) {
        // Nothing is sent back for this call. The flower listener's three events are the only
        // flower reports this module passes to JS.
        HtSdk.getInstance().sendFlower();
    }

    //setHtDispatchFlowerListener 鲜花
    public void jsmethod_setHtDispatchFlowerListener(final UZModuleContext uzContext) {
        // Each callback sends an event name plus one value under a key named after it; for
        // example, setFlowerNum(3) gives {"event":"flowerNum","flowerNum":3} and
        // setFlowerLeftTime(10) gives {"event":"flowerLeftTime","flowerLeftTime":10}.
        HtSdk.getInstance().setHtDispatchFlowerListener(new HtDispatchFlowerListener() {
            @Override
            public void setFlowerNum(int num) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "flowerNum");
                    ret.put("flowerNum", num);
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void setFlowerLeftTime(int leftTime) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "flowerLeftTime");
                    ret.put("flowerLeftTime", leftTime);
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void sendFlowerSuccess(String msg) {
                // The success text is passed through under flowerSuccessMsg; a null msg makes put
                // drop the key.
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "sendFlowerSuccess");
                    ret.put("flowerSuccessMsg", msg);
                    uzContext.success(ret, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //公告
    public void jsmethod_setHtDispatchNoticeListener(final UZModuleContext uzContext) {
        HtSdk.getInstance().setHtDispatchNoticeListener(new HtDispatchNoticeListener() {
            @Override
            public void receiveNotice(NoticeEntity noticeEntity) {
                // The notice is nested as an object with no event key, so this context only ever
                // receives noticeEntity results.
                JSONObject ret = new JSONObject();
                Gson gson = new Gson();
                try {
                    ret.put("noticeEntity", new JSONObject(gson.toJson(noticeEntity)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 滚动信息
    public void jsmethod_setHtDispatchRollAnnounceListener(final UZModuleContext uzContext) {
        HtSdk.getInstance().setHtDispatchRollAnnounceListener(new HtDispatchRollAnnounceListener() {
            @Override
            public void receiveRollAnnounce(RollEntity rollEntity) {
                // Same pattern for the rolling announcement, nested under rollEntity.
                JSONObject ret = new JSONObject();
                Gson gson = new Gson();
                try {
                    ret.put("rollEntity", new JSONObject(gson.toJson(rollEntity)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // setHtBroadcastListener 设置广播监听
    public void jsmethod_setHtBroadcastListener(final UZModuleContext uzContext) {
        HtSdk.getInstance().setHtBroadcastListener(new HtBroadcastListener() {
            @Override
            public void receiveBroadcast(BroadcastEntity broadcastEntity) {
                // Live broadcasts arrive one at a time as nested objects under broadcastEntity.
                // The playback listener in setBroadcastListener uses different keys.
                JSONObject ret = new JSONObject();
                Gson gson = new Gson();
                try {
                    ret.put("broadcastEntity", new JSONObject(gson.toJson(broadcastEntity)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // getBroadcastsUnreceived 获取未读广播
    public void jsmethod_getBroadcastsUnreceived(final UZModuleContext uzContext) {
        // Success sends {status:true, result:{...}} and failure sends {status:false, errMsg:...},
        // a flatter failure shape than the info.msg used by chatSend. A result that serializes to
        // a JSON array would make the JSONObject constructor throw, and the reply would be lost in
        // the catch.
        HtSdk.getInstance().getBroadcastsUnreceived(new Callback<Object>() {
            @Override
            public void success(Object result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("result", new JSONObject(new Gson().toJson(result)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false);
                    ret.put("errMsg", error);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //getAllBroadcasts 获取所有广播
    public void jsmethod_getAllBroadcasts(final UZModuleContext uzContext) {
        // Same request/response shape as getBroadcastsUnreceived, but for all broadcasts.
        HtSdk.getInstance().getAllBroadcasts(new Callback<Object>() {
            @Override
            public void success(Object result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("result", new JSONObject(new Gson().toJson(result)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false);
                    ret.put("errMsg", error);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //sendScore 发送课堂评价
    public void jsmethod_sendScore(final UZModuleContext uzContext) {
        // Each of the three scores comes from optInt, so a missing score is sent as 0; msg is sent
        // as read.
        int contentScore = uzContext.optInt("contentScore");
        int methodScore = uzContext.optInt("methodScore");
        int effectScore = uzContext.optInt("effectScore");
        String msg = uzContext.optString("msg");
        // The reply uses the same status/result or status/errMsg shape as the broadcast requests.
        HtSdk.getInstance().sendScore(contentScore, methodScore, effectScore, msg, new Callback<Object>() {
            @Override
            public void success(Object result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("result", new JSONObject(new Gson().toJson(result)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false);
                    ret.put("errMsg", error);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void callback(UZModuleContext uzContext, String eventType) {
        // The smallest event wrapper, carrying only {event}; the RTC status listener uses it.
        JSONObject ret = new JSONObject();
        try {
            ret.put("event", eventType);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //setRtcStatusListener
    public void jsmethod_setRtcStatusListener(final UZModuleContext uzContext) {
        // Each of the four connection events becomes {"event":name}, with no other data.
        HtSdk.getInstance().setRtcStatusListener(new OnRtcStatusListener() {
            @Override
            public void onOpen() {
                callback(uzContext, "onOpen");
            }

            @Override
            public void onClose() {
                callback(uzContext, "onClose");
            }

            @Override
            public void onConnectionInterrupted() {
                callback(uzContext, "onConnectionInterrupted");
            }

            @Override
            public void onReConnectSuccess() {
                callback(uzContext, "onReConnectSuccess");
            }
        });
    }


    //setLiveDurationListener
    public void jsmethod_setLiveDurationListener(final UZModuleContext uzContext) {
        HtSdk.getInstance().setLiveDurationListener(new OnLiveDurationListener() {
            @Override
            public void onTime(int totalTime) {
                // totalTime is forwarded as the SDK's int with no event key, so this context only
                // ever receives {totalTime}.
                JSONObject ret = new JSONObject();
                try {
                    ret.put("totalTime", totalTime);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void jsmethod_setPaintColor(UZModuleContext uzContext) {
        // Each whiteboard method fetches the operator from the SDK on every call instead of
        // keeping it in a field. parseCssColor turns the CSS color string from JS into the color
        // value the operator takes.
        IWhiteBoardOperator opetator = HtSdk.getInstance().getWhiteboardOperator();
        opetator.setPaintColor(UZUtility.parseCssColor(uzContext.optString("color")));
    }

    public void jsmethod_setStrokeWidth(UZModuleContext uzContext) {
        IWhiteBoardOperator opetator = HtSdk.getInstance().getWhiteboardOperator();
        // size comes from optInt, so a missing size sets a stroke width of 0.
        opetator.setStrokeWidth(uzContext.optInt("size"));
    }

    public void jsmethod_setTextSize(UZModuleContext uzContext) {
        IWhiteBoardOperator opetator = HtSdk.getInstance().getWhiteboardOperator();
        // textSize also comes from optInt, with 0 when the key is absent.
        opetator.setTextSize(uzContext.optInt("textSize"));
    }

    public void jsmethod_setDrawType(UZModuleContext uzContext) {
        IWhiteBoardOperator opetator = HtSdk.getInstance().getWhiteboardOperator();
        String drawTypeStr = uzContext.optString("type");
        // Type names map to fixed ints: "path" 0, "line" 1, through "image" 7, and "clear" 15. An
        // unknown name leaves drawType at 0, the same as "path"; for example, "oval" gives 3 and
        // "circle" gives 0.
        int drawType = 0;
        switch (drawTypeStr) {
            case "path" :
                drawType = 0;
                break;
            case "line" :
                drawType = 1;
                break;
            case "rectangle" :
                drawType = 2;
                break;
            case "oval" :
                drawType = 3;
                break;
            case "arrow" :
                drawType = 4;
                break;
            case "text" :
                drawType = 5;
                break;
            case "dotted_line" :
                drawType = 6;
                break;
            case "image" :
                drawType = 7;
                break;
            case "clear" :
                drawType = 15;
                break;
        }

        opetator.setDrawType(drawType);

    }

    public void jsmethod_undoDrawable(UZModuleContext uzContext) {
        IWhiteBoardOperator opetator = HtSdk.getInstance().getWhiteboardOperator();
        // Forwards the request to the operator and sends nothing back to JS.
        opetator.undoDrawable();
    }

    public void jsmethod_redoDrawable(UZModuleContext uzContext) {
        IWhiteBoardOperator opetator = HtSdk.getInstance().getWhiteboardOperator();
        // Same as undo: forwarded, with no result object.
        opetator.redoDrawable();
    }



    public void jsmethod_setWhiteboardPowerListener(final UZModuleContext uzContext) {
        // Only the event name reaches JS; the RtcUserEntity passed with each event is not
        // serialized.
        HtSdk.getInstance().setWhiteboardPowerListener(new OnWhiteboardPowerListener() {
            @Override
            public void onDrawEnable(RtcUserEntity rtcUserEntity) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "onDrawEnable");
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawDisable(RtcUserEntity rtcUserEntity) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "onDrawDisable");
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void jsmethod_setRtcMemberListener(final UZModuleContext uzContext) {
        // onUp, onDown and onKick update stageViews before the event is sent to JS. onOffline and
        // onInvite leave the tiles untouched.
        HtSdk.getInstance().setRtcMemberListener(new OnRtcMemberListener() {

            @Override
            public void onKick(RtcUserEntity rtcUserEntity) {
                // Passing a null view removes this user's tile, if one is shown, and adds nothing.
                showStageView(rtcUserEntity, null);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "onKick");
                    // The entity is nested as an object; if it fails to parse, the tile has
                    // already been removed but JS gets no onKick.
                    ret.put("rtcUserEntity", new JSONObject(new Gson().toJson(rtcUserEntity)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The view supplied with onUp shows in the window; only the serialized user entity
            // goes to JS.
            @Override
            public void onUp(RtcUserEntity rtcUserEntity, View view) {
                showStageView(rtcUserEntity, view);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "onUp");
                    ret.put("rtcUserEntity", new JSONObject(new Gson().toJson(rtcUserEntity)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDown(RtcUserEntity rtcUserEntity) {
                // Leaving the stage removes the tile the same way onKick does.
                showStageView(rtcUserEntity, null);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "onDown");
                    ret.put("rtcUserEntity", new JSONObject(new Gson().toJson(rtcUserEntity)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The reason passed with onOffline is not forwarded.
            @Override
            public void onOffline(RtcUserEntity rtcUserEntity, int reason) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "onOffline");
                    ret.put("rtcUserEntity", new JSONObject(new Gson().toJson(rtcUserEntity)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInvite() {
                // onInvite carries no user data, only the event name.
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "onInvite");
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the stage user's video in the window, a 160x120 tile right of those already shown, or
     * with no view takes it away.
     */
    private void showStageView(RtcUserEntity rtcUserEntity, View view) {
        // Any earlier tile for the same xid is removed first. So an onUp for a user who is already
        // shown moves that user to the end instead of adding a second tile.
        removeViewFromCurWindow(stageViews.remove(rtcUserEntity.xid));
        if (view != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(160, 120);
            // The margin is computed after that removal and before the put. With no tiles shown
            // the new one goes at 0, with one at 160, and with two at 320.
            params.leftMargin = 160 * stageViews.size();
            stageViews.put(rtcUserEntity.xid, view);
            // This two-argument insert passes no fixedOn or fixed value, unlike the container
            // inserts in the init methods.
            insertViewToCurWindow(view, params);
        }
    }

    /**
     * Nests the given entity object under rtcUserEntity next to event. Callers run the Gson
     * conversion before calling this, so a JSONException from that conversion is caught in the
     * listener and this method is never reached.
     */
    public void callbackForRtc(UZModuleContext uzContext, String eventType, JSONObject rtcUserEntity) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("event", eventType);
            ret.put("rtcUserEntity", rtcUserEntity);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //对应 SDK 的 setRtcMediaStatusListener
    public void jsmethod_setRtcMediaStatusListener(final UZModuleContext uzContext) {
        // Four media events, each sending {event, rtcUserEntity} through callbackForRtc; for
        // example, a user's camera turning off gives event "onVideoClose".
        HtSdk.getInstance().setRtcMediaStatusListener(new OnRtcMediaStatusListener() {
            @Override
            public void onVideoClose(RtcUserEntity rtcUserEntity) {
                try {
                    callbackForRtc(uzContext, "onVideoClose", new JSONObject(new Gson().toJson(rtcUserEntity)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVideoOpen(RtcUserEntity rtcUserEntity) {
                try {
                    callbackForRtc(uzContext, "onVideoOpen", new JSONObject(new Gson().toJson(rtcUserEntity)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAudioOpen(RtcUserEntity rtcUserEntity) {
                try {
                    callbackForRtc(uzContext, "onAudioOpen", new JSONObject(new Gson().toJson(rtcUserEntity)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAudioClose(RtcUserEntity rtcUserEntity) {
                try {
                    callbackForRtc(uzContext, "onAudioClose", new JSONObject(new Gson().toJson(rtcUserEntity)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //对应 SDK 的 apply
    public void jsmethod_apply(final UZModuleContext uzContext) {
        // The RTC proxy is fetched from the SDK on each call, here and in the request methods that
        // follow.
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        mRtcOperatorProxy.apply(new Callback<String>() {
            @Override
            public void success(String result) {

            }

            @Override
            public void failed(String error) {

            }
        });
    }

    //对应 SDK 的down
    public void jsmethod_down(final UZModuleContext uzContext) {
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        mRtcOperatorProxy.down(new Callback<RtcUserEntity>() {
            @Override
            public void success(RtcUserEntity rtcUserEntity) {

            }

            @Override
            public void failed(String error) {

            }
        });
    }


    //对应 SDK 的cancel
    public void jsmethod_cancel(final UZModuleContext uzContext) {
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        mRtcOperatorProxy.cancel(new Callback<String>() {
            @Override
            public void success(String result) {

            }

            @Override
            public void failed(String error) {

            }
        });
    }


    //对应 SDK 的closeVideo
    public void jsmethod_closeVideo(final UZModuleContext uzContext) {
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        mRtcOperatorProxy.closeVideo(new Callback<RtcUserEntity>() {
            @Override
            public void success(RtcUserEntity rtcUserEntity) {

            }

            @Override
            public void failed(String error) {

            }
        });
    }

    //对应 SDK 的openVideo
    public void jsmethod_openVideo(final UZModuleContext uzContext) {
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        mRtcOperatorProxy.openVideo(new Callback<RtcUserEntity>() {
            @Override
            public void success(RtcUserEntity rtcUserEntity) {

            }

            @Override
            public void failed(String error) {

            }
        });
    }

    //对应 SDK 的openAudio
    public void jsmethod_openAudio(final UZModuleContext uzContext) {
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        mRtcOperatorProxy.openAudio(new Callback<RtcUserEntity>() {
            @Override
            public void success(RtcUserEntity rtcUserEntity) {

            }

            @Override
            public void failed(String error) {

            }
        });
    }

    //对应 SDK 的closeAudio
    public void jsmethod_closeAudio(final UZModuleContext uzContext) {
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        mRtcOperatorProxy.closeAudio(new Callback<RtcUserEntity>() {
            @Override
            public void success(RtcUserEntity rtcUserEntity) {

            }

            @Override
            public void failed(String error) {

            }
        });
    }

    //对应 SDK 的swapVideo
    public void jsmethod_swapVideo(final UZModuleContext uzContext) {
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        // swapVideo takes no callback and returns nothing to JS.
        mRtcOperatorProxy.swapVideo();

    }

    //对应 SDK 的respondInvite
    public void jsmethod_respondInvite(final UZModuleContext uzContext) {
        // type is passed to respondInvite exactly as JS sent it, without any mapping.
        String type = uzContext.optString("type");
        RtcOperatorProxy mRtcOperatorProxy = HtSdk.getInstance().getRtcOperatorProxy();
        mRtcOperatorProxy.respondInvite(type, new Callback<Object>() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void failed(String error) {

            }
        });


    }

    public void jsmethod_setRtcErrorListener(final UZModuleContext uzContext) {
        // Sends {code, msg} with no event key; a null msg makes put drop that key.
        HtSdk.getInstance().setRtcErrorListener(new OnRtcErrorListener() {
            @Override
            public void onError(int code, String msg) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("code", code);
                    ret.put("msg", msg);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    //setPlaybackListener
    public void jsmethod_setPlaybackListener(final UZModuleContext uzContext) {
        // The SDK's initSuccess and onInitFail become the events "initSuccess" and "initFail";
        // only the failure carries msg.
        HtSdk.getInstance().setPlaybackListener(new PlaybackListener() {
            @Override
            public void initSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "initSuccess");
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInitFail(String msg) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "initFail");
                    // Android's JSONObject.put removes the key when the value is null, so a null
                    // msg leaves just {"event":"initFail"}.
                    ret.put("msg", msg);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void jsmethod_playbackResume(UZModuleContext uzContext) {
        // The playback controls forward to the SDK and send nothing back.
        HtSdk.getInstance().playbackResume();
    }

    public void jsmethod_playbackPause(UZModuleContext uzContext) {
        HtSdk.getInstance().playbackPause();
    }
    public void jsmethod_playbackStop(UZModuleContext uzContext) {
        HtSdk.getInstance().playbackStop();
    }

    public void jsmethod_playbackSeekTo(UZModuleContext uzContext) {
        // time comes from optInt, so a missing time seeks to 0.
        HtSdk.getInstance().playbackSeekTo(uzContext.optInt("time"));
    }

    public void jsmethod_replayVideo(UZModuleContext uzContext) {
        HtSdk.getInstance().replayVideo();
    }

    public void jsmethod_getVideoCurrentTime(UZModuleContext uzContext) {
        // This is the only method here that calls the one-argument success; every other reply
        // passes false as the second argument.
        long currentTime = HtSdk.getInstance().getVideoCurrentTime();
        JSONObject ret = new JSONObject();
        try {
            ret.put("currentTime", currentTime);
            uzContext.success(ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void jsmethod_getVideoCurrentStatus(UZModuleContext uzContext) {
        // state is the SDK's raw int and is not mapped to a name.
        int state = HtSdk.getInstance().getVideoCurrentStatus();
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", state);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void jsmethod_getPlaybackInfo(UZModuleContext uzContext) {
        // Five values are read from PlaybackInfo and sent under liveId, title, durationLong,
        // isAlbum and currentAlbumIndex.
        String liveId = PlaybackInfo.getInstance().getLiveId();
        String title = PlaybackInfo.getInstance().getTitle();
        long durationLong = PlaybackInfo.getInstance().getDurationLong();
        boolean isAlbum = PlaybackInfo.getInstance().isAlbum();
        int currentAlbumIndex = PlaybackInfo.getInstance().getCurrentAlbumIndex();
        PlaybackInfo.getInstance().getVideoInfoList();
        JSONObject ret = new JSONObject();
        try {
            ret.put("liveId", liveId);
            ret.put("title", title);
            ret.put("durationLong", durationLong);
            ret.put("isAlbum", isAlbum);
            ret.put("currentAlbumIndex", currentAlbumIndex);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    // 初始化
    public void jsmethod_initPlayback(final UZModuleContext uzModuleContext) {
        // Same rect defaults as jsmethod_init: a 300x300 video box, and a 100x100 whiteboard only
        // when whiteBoardRect is absent, with 0 for any missing whiteboard key.
        JSONObject videoRect = uzModuleContext.optJSONObject("videoRect");
        int videoX = 0;
        int videoY = 0;
        int videoW = 300;
        int videoH = 300;
        if (videoRect != null) {
            videoX = videoRect.optInt("x");
            videoY = videoRect.optInt("y");
            videoW = videoRect.optInt("w",300);
            videoH = videoRect.optInt("h", 300);
        }

        JSONObject whiteBoardRect = uzModuleContext.optJSONObject("whiteBoardRect");
        int whiteBoardRectX = 0;
        int whiteBoardRectY = 0;
        int whiteBoardRectW = 100;
        int whiteBoardRectH = 100;
        if (whiteBoardRect != null) {
            whiteBoardRectX = whiteBoardRect.optInt("x");
            whiteBoardRectY = whiteBoardRect.optInt("y");
            whiteBoardRectW = whiteBoardRect.optInt("w");
            whiteBoardRectH = whiteBoardRect.optInt("h");
        }

        // New containers replace the playback fields on each call. The live fields are left alone,
        // so live and playback containers can exist together and resetView moves both.
        playbackpptContainer = new FrameLayout(context());
        playbackpptContainer.setBackgroundColor(Color.BLACK);
        playbackvideoViewContainer = new FrameLayout(context());
        playbackvideoViewContainer.setBackgroundColor(Color.BLACK);

        // The params are passed only to the insert calls below; unlike the live init,
        // setLayoutParams is not called on the containers first.
        RelativeLayout.LayoutParams pptParams = new RelativeLayout.LayoutParams(
                whiteBoardRectW,
                whiteBoardRectH
        );
        pptParams.leftMargin = whiteBoardRectX;
        pptParams.topMargin = whiteBoardRectY;

        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                videoW,
                videoH
        );
        videoParams.leftMargin = videoX;
        videoParams.topMargin = videoY;

        String accessToken = uzModuleContext.optString("accessToken");
        // The mode is always PLAYBACK_NORMAL. The SDK receives the containers before they are
        // inserted into the window, the reverse of the live order, and no click listeners are set.
        HtSdk.getInstance().init(playbackpptContainer, playbackvideoViewContainer, accessToken, TFMode.PLAYBACK_NORMAL);





        String fixedOn = uzModuleContext.optString("fixedOn");
        boolean fixed = uzModuleContext.optBoolean("fixed");
        // fixedOn and fixed apply to both playback containers, as in the live init.
        insertViewToCurWindow(playbackpptContainer, pptParams, fixedOn, fixed);
        insertViewToCurWindow(playbackvideoViewContainer, videoParams, fixedOn, fixed);

        // As in the live init, status true only means init was called; the SDK's own outcome comes
        // through setPlaybackListener.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            uzModuleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HtSdk.getInstance().onResume();
    }


    //播放源初始化完成后，设置播放监听
    public void jsmethod_setOnPlayerLoadStateChangeListener(final UZModuleContext uzContext) {
        HtSdk.getInstance().setOnPlayerLoadStateChangeListener(new OnPlayerLoadStateChangeListener() {
            @Override
            public void onPlayerLoadStateChange(int loadState) {
                // Only Android's two MediaPlayer buffering codes produce events; any other load
                // state is ignored.
                if (loadState == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("event", "bufferingStart");
                        uzContext.success(ret, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (loadState == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("event", "bufferingEnd");
                        uzContext.success(ret, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    // 获取聊天列表
    public void jsmethod_getChatList(final UZModuleContext uzContext) {
        // Gson turns the list into JSON array text, which is parsed into a JSONArray. A null list
        // becomes the text "null", which JSONArray rejects, and JS then gets no result.
        List<ChatEntity> list = PlaybackDataManage.getInstance().getChatList();
        JSONObject ret = new JSONObject();
        try {
            ret.put("chatList", new JSONArray(new Gson().toJson(list)));
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //获取聊天信息获取成功与否监听
    public void jsmethod_setChatListener(final UZModuleContext uzContext) {
        // Success forwards position; failure sends only {event:"msgFailed"}, without the error
        // text.
        PlaybackDataManage.getInstance().setChatListener(new HtDispatchPlaybackMsgListener() {
            @Override
            public void getPlaybackMsgSuccess(int position) {

                JSONObject ret = new JSONObject();
                try {
                    // setQuestionListener sends the same event names, so the two can be told apart
                    // only by the context each was registered with.
                    ret.put("event", "msgSuccess");
                    ret.put("position", position);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void getPlaybackMsgFail(String error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "msgFailed");
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //getRawQuestionList
    public void jsmethod_getRawQuestionList(final UZModuleContext uzContext) {
        // Same list-to-JSONArray path as getChatList, under the key questionList.
        List<QuestionEntity> list = PlaybackDataManage.getInstance().getRawQuestionList();
        JSONObject ret = new JSONObject();
        try {
            ret.put("questionList", new JSONArray(new Gson().toJson(list)));
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //setQuestionListener
    public void jsmethod_setQuestionListener(final UZModuleContext uzContext) {
        // Same msgSuccess/msgFailed events as setChatListener, for the question list.
        PlaybackDataManage.getInstance().setQuestionListener(new HtDispatchPlaybackMsgListener() {
            @Override
            public void getPlaybackMsgSuccess(int position) {

                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "msgSuccess");
                    ret.put("position", position);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void getPlaybackMsgFail(String error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "msgFailed");
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //getAlbumList
    public void jsmethod_getAlbumList(final UZModuleContext uzContext) {
        // Same list-to-JSONArray path, under albumList; its order is the one playAlbum indexes
        // into.
        List<AlbumItemEntity> albumItemEntities = PlaybackDataManage.getInstance().getAlbumList();
        JSONObject ret = new JSONObject();
        try {
            ret.put("albumList", new JSONArray(new Gson().toJson(albumItemEntities)));
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //getCurrentAlbumIndex 获取专辑的当前 index
    public void jsmethod_getCurrentAlbumIndex(final UZModuleContext uzContext) {
        // Reads the same value that getPlaybackInfo reports as currentAlbumIndex, under the key
        // albumIndex.
        int currentIndex = PlaybackInfo.getInstance().getCurrentAlbumIndex();
        JSONObject ret = new JSONObject();
        try {
            ret.put("albumIndex", currentIndex);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // playAlbum
    public void jsmethod_playAlbum(final UZModuleContext uzContext) {
        // index comes from optInt, so a missing index plays item 0. An index outside 0 to size-1
        // makes List.get throw IndexOutOfBoundsException.
        int index = uzContext.optInt("index");
        List<AlbumItemEntity> albumItemEntities = PlaybackDataManage.getInstance().getAlbumList();
        HtSdk.getInstance().playAlbum(albumItemEntities.get(index));
    }

    // 设置播放速率
    public void jsmethod_setPlaybackPlaySpeed(final UZModuleContext uzContext) {
        double speed = uzContext.optDouble("speed");

        // The double from JS is narrowed to float, so a value like 1.1 is rounded to the nearest
        // float.
        HtSdk.getInstance().setPlaybackPlaySpeed((float) speed);

    }

    // 请求回放初始化数据
    public void jsmethod_requestPlaybackData(final UZModuleContext uzContext) {

        String token = uzContext.optString("token");
        // A new PreDataRequestManager is built on each call with the module's context; the token
        // is the first argument and null the second.
        PreDataRequestManager preDataRequestManager = new PreDataRequestManager(context());
        preDataRequestManager.requestPlaybackData(token, null, new PreDataForPlaybackInitModel.Callback() {
            @Override
            public void success(Object result) {
                JSONObject ret = new JSONObject();
                try {
                    // Success sends {data:{...}} and failure sends {code, msg}. Neither has a
                    // status key, so JS checks which keys are present.
                    ret.put("data", new JSONObject(new Gson().toJson(result)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int code, String error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("code", code);
                    ret.put("msg", error);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // 设置广告播放器容器 setADVideoContainer
    public void jsmethod_setADVideoContainer(final UZModuleContext uzContext) {
        // The 300x300 at 0,0 fallback applies only when adRect is absent; inside adRect every
        // missing key, including w and h, becomes 0.
        JSONObject rect = uzContext.optJSONObject("adRect");
        int x = 0;
        int y = 0;
        int w = 300;
        int h = 300;
        if (rect != null) {
            x = rect.optInt("x");
            y = rect.optInt("y");
            w = rect.optInt("w");
            h = rect.optInt("h");
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;

        // Each call builds a new container, inserts it into the window and only then passes it to
        // the SDK. close removes whichever container the field holds last.
        adVideoContainer = new FrameLayout(context());
        insertViewToCurWindow(adVideoContainer, params);
        HtSdk.getInstance().setADVideoContainer(adVideoContainer);
    }

    //setADVideoContainerConfig 设置广告容器配置
    public void jsmethod_setADVideoContainerConfig(final UZModuleContext uzContext) {
        // A fresh VideoViewConfig gets only its background color, parsed from the CSS string
        // bgColor.
        VideoViewConfig config = new VideoViewConfig();
        config.setBgColor(UZUtility.parseCssColor(uzContext.optString("bgColor")));
        HtSdk.getInstance().setADVideoContainerConfig(config);
    }

    // 跳过广告 skipAD
    public void jsmethod_skipAD(final UZModuleContext uzContext) {
        HtSdk.getInstance().skipAD();
    }

    // 设置广告监听 setADVideoListener
    public void jsmethod_setADVideoListener(final UZModuleContext uzContext) {
        // Three events: prepare with adConfig as a nested object, videoStatusChange with the SDK's
        // int under status and its text under msg, and countDownTime with time.
        HtSdk.getInstance().setADVideoListener(new OnADVideoListener() {
            @Override
            public void onADPrepare(ADConfig adConfig) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "prepare");
                    ret.put("adConfig", new JSONObject(new Gson().toJson(adConfig)));
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onADVideoStatusChange(int what, String info) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "videoStatusChange");
                    ret.put("status", what);
                    ret.put("msg", info);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnADCountDownTime(int time) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("event", "countDownTime");
                    ret.put("time", time);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //setBroadcastListener
    public void jsmethod_setBroadcastListener(final UZModuleContext uzContext) {
        PlaybackDataManage.getInstance().setBroadcastListener(new PlaybackBroadcastListener() {
            @Override
            public void onBroadcast(JSONObject msg) {
                // There is no event key: a single message arrives under onBroadcast and a batch
                // under onBroadcastArray, both nested as the SDK gives them.
                JSONObject ret = new JSONObject();
                try {
                    ret.put("onBroadcast", msg);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onBroadcastArray(JSONArray msgs) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("onBroadcastArray", msgs);
                    uzContext.success(ret, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClean() {
        // Clearing the container fields makes later resetView and bringToFront calls skip them,
        // because both check for null.
        livepptContainer = null;
        livevideoViewContainer = null;

        playbackpptContainer = null;
        playbackvideoViewContainer = null;
    }
}
