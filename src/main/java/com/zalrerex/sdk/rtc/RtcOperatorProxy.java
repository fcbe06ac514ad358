/*
 * Ties together a student's stage session. Requests go out through RtcOperatorImpl2, room socket
 * events come in through RtcEventDispatcher, and both report back through the listener interfaces
 * this class implements. The map of users on stage, keyed by xid, is read and changed by operator
 * callbacks, event callbacks and engine callbacks alike. The RtcEngineHandler is built in
 * joinStage after the user's own up and released in leaveStage. Media states are integers, where 1
 * and 11 mean on. Draw power toggles the whiteboard's editing and its operate listener.
 */
package com.zalrerex.sdk.rtc;

import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrerex.cloudlivepublish.errors.ErrorMessages;
import com.zalrerex.rtc.RtcEngineHandler;
import com.zalrerex.rtc.openlive.config.RtcVideoType;
import com.zalrerex.rtc.openlive.event.RtcEventListener;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.draw.DrawSyncManager;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.ContextHolder;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcRespondInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 学生上讲台. The stage requests go through RtcOperatorImpl2. The room socket's rtc events come in
 * through dispatchEvent and RtcEventDispatcher; with the operator's results they keep the users on
 * stage, set the user's own apply status (2 once the user's own up arrives) and reach the public
 * OnRtc* listeners. On stage the user is in the RTC channel with the local engine, camera and
 * microphone as the user's media states say, and sees the others on stage there. Draw power makes
 * the user's whiteboard editable, its strokes going out through DrawSyncManager.
 */
public final class RtcOperatorProxy implements RtcOperatorImpl2.RtcOperatorListener, RtcEventDispatcher.StateListener,
        RtcEventDispatcher.InviteListener, RtcEventDispatcher.MediaListener, RtcEventDispatcher.PowerListener {
    /**
     * Sends the stage requests; the constructor wires its results back to the RtcOperatorListener
     * methods here.
     */
    private final RtcOperatorImpl2 operator = new RtcOperatorImpl2();
    /**
     * Parses the events handed to dispatchEvent and calls back the state, invite, media and power
     * methods here.
     */
    private final RtcEventDispatcher dispatcher = new RtcEventDispatcher();
    /**
     * The users on stage by xid, the user among them while up.
     */
    private final Map<Integer, RtcUserEntity> upUsers = new HashMap<>();
    /**
     * Null while off stage; built in joinStage and released and nulled in leaveStage, so every use
     * checks for null.
     */
    private RtcEngineHandler engine;
    private CloudWhiteBoardView whiteboard;
    /**
     * Whether draw power is held now; receiveDrawPower compares against it to ignore repeated
     * grants or removals.
     */
    private boolean drawing;

    private OnRtcStatusListener statusListener;
    private OnRtcMemberListener memberListener;
    private OnRtcMediaStatusListener mediaStatusListener;
    private OnRtcErrorListener errorListener;
    private OnWhiteboardPowerListener powerListener;

    public RtcOperatorProxy() {
        // Registers this object as the operator's listener and in each of the dispatcher's four
        // listener slots.
        operator.setListener(this);
        dispatcher.setStateListener(this);
        dispatcher.setUserListener(this);
        dispatcher.setMediaListener(this);
        dispatcher.setPowerListener(this);
    }

    public void apply(Callback<String> callback) {
        operator.apply(callback);
    }

    public void cancel(Callback<String> callback) {
        operator.cancel(callback);
    }

    public void down(Callback<RtcUserEntity> callback) {
        operator.down(callback);
    }

    public void openVideo(Callback<RtcUserEntity> callback) {
        operator.openVideo(callback);
    }

    public void closeVideo(Callback<RtcUserEntity> callback) {
        operator.closeVideo(callback);
    }

    public void openAudio(Callback<RtcUserEntity> callback) {
        operator.openAudio(callback);
    }

    public void closeAudio(Callback<RtcUserEntity> callback) {
        operator.closeAudio(callback);
    }

    public void swapVideo() {
        operator.swapVideo();
    }

    /**
     * @param status "1" accepts the teacher's invite
     */
    public void respondInvite(String status, Callback<Object> callback) {
        operator.respondInvite(status, callback);
    }

    /**
     * An rtc:* event of the room socket, with its args.
     */
    public void dispatchEvent(String event, JSONObject data) {
        dispatcher.dispatchEvent(event, data);
    }

    /**
     * The room's whiteboard, where the user draws while holding draw power.
     */
    public void setWhiteboard(CloudWhiteBoardView board) {
        whiteboard = board;
        // Drawing restarts as false for a new board, so the next grant of draw power enables it.
        drawing = false;
        board.setOnOperateListener(new OnWhiteboardOperateListener() {
            @Override
            public void addDrawData(int pid, CDrawable drawable) {
                // Only added strokes go out, tagged with this user's xid and the page id; adding
                // pages, clearing and page changes are ignored.
                DrawSyncManager.getInstance().sendDraw(MtConfig.xid, pid, drawable);
            }

            @Override
            public void addWhiteBoard(int pageType, int currentPageIndex) {
            }

            @Override
            public void clearPPT(int currentPageIndex, int pptPageIndex) {
            }

            @Override
            public void clearPage(int currentPageIndex) {
            }

            @Override
            public void gotoPage(PageBean pageBean, int stepId, boolean force, float scrollY, float scale) {
            }
        });
    }

    /**
     * The user leaves the room: off stage, without drawing.
     */
    public void release() {
        // leaveStage resets the apply status, drops the own entry and frees the engine; the clear
        // drops everyone else, and with whiteboard null, later draw power events are ignored until
        // setWhiteboard runs again.
        leaveStage();
        upUsers.clear();
        whiteboard = null;
    }

    public void setRtcStatusListener(OnRtcStatusListener listener) {
        statusListener = listener;
    }

    public void setRtcMemberListener(OnRtcMemberListener listener) {
        memberListener = listener;
    }

    public void setRtcMediaStatusListener(OnRtcMediaStatusListener listener) {
        mediaStatusListener = listener;
    }

    public void setRtcErrorListener(OnRtcErrorListener listener) {
        errorListener = listener;
    }

    public void setWhiteboardPowerListener(OnWhiteboardPowerListener listener) {
        powerListener = listener;
    }

    private static int selfXid() {
        // Without a configured xid the user counts as -1; a non-numeric xid throws
        // NumberFormatException.
        return MtConfig.xid == null ? -1 : Integer.parseInt(MtConfig.xid);
    }

    private RtcUserEntity self() {
        // Returns the stored own entry while on stage; otherwise a fresh entity that is not stored
        // and has only its xid set, so changes to it are not kept.
        RtcUserEntity self = upUsers.get(selfXid());
        if (self == null) {
            self = new RtcUserEntity();
            self.xid = selfXid();
        }
        return self;
    }

    private static boolean on(int mediaState) {
        // Only 1 and 11 mean on; any other value, e.g. the 10 that onSwitch* sets, means off.
        return mediaState == 1 || mediaState == 11;
    }

    /**
     * Joins the RTC channel with the user's camera and microphone, then tells of the user's up.
     */
    private void joinStage(final RtcUserEntity self) {
        ContextHolder.getRtcChannel(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result) {
                // The identity check drops a late reply if, while the request was out, the user
                // went down or a newer own up replaced this entity.
                if (upUsers.get(self.xid) != self) {
                    // off stage again meanwhile
                    return;
                }
                JsonObject channel = result.getAsJsonObject();
                // The RTC uid comes from the reply's xid field, not from MtConfig.
                int uid = channel.get("xid").getAsInt();
                // The engine is built and configured once and reused while on stage; leaveStage
                // nulls it, so the next stage builds a fresh one.
                if (engine == null) {
                    engine = new RtcEngineHandler(ContextHolder.getContext());
                    engine.setRtcEventListener(engineListener);
                    engine.init(channel.get("appID").getAsString());
                    engine.configEngine(1);
                }
                engine.setLocalUid(uid);
                // The local video starts with the camera and microphone as the own entity's media
                // states say.
                View view = engine.createLocalVideo(uid, on(self.audio), on(self.video));
                // The view goes to the member listener as soon as joinChannel is called, not when
                // joining succeeds; onJoinChannelSuccess does nothing.
                engine.joinChannel(channel.get("channelKey").getAsString(), channel.get("channel").getAsString(), uid);
                if (memberListener != null) {
                    memberListener.onUp(self, view);
                }
            }

            @Override
            public void failed(String error) {
                if (errorListener != null) {
                    // Failures to fetch the channel are reported with code 0 and the error text.
                    errorListener.onError(0, error);
                }
            }
        });
    }

    private void leaveStage() {
        // Resetting the status and removing the own entry first makes a pending joinStage reply
        // find no entry and stop.
        RtcInfoRepository.getInstance().setUserApplyStatus(0);
        upUsers.remove(selfXid());
        if (engine != null) {
            // Leave, release, then null, so a later up rebuilds the engine.
            engine.leaveChannel();
            engine.release();
            engine = null;
        }
    }

    /**
     * The user's camera or microphone as its media state now says.
     */
    private void applyMedia(RtcUserEntity self) {
        if (engine != null) {
            // Video is toggled by enabling the camera and audio by muting the outgoing stream;
            // with no engine this does nothing, and joinStage applies the states at join time
            // instead.
            engine.enableLocalVideo(on(self.video));
            engine.muteLocalAudioStream(!on(self.audio));
        }
    }

    private final RtcEventListener engineListener = new RtcEventListener() {
        @Override
        public void onFirstLocalVideoFrame() {
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        }

        @Override
        public void onNetworkQuality(int quality) {
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // Only uids found as keys of the stage map are reported.
            RtcUserEntity user = upUsers.get(uid);
            if (user != null && memberListener != null) {
                memberListener.onOffline(user, reason);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
        }

        @Override
        public void onError(int err) {
            if (errorListener != null) {
                // Engine errors carry the engine's code and ErrorMessages' text for it.
                errorListener.onError(err, ErrorMessages.getErrorMessage(err));
            }
        }

        @Override
        public void onWarning(int warn) {
        }

        @Override
        public void onRejoinChannelSuccess() {
            if (statusListener != null) {
                statusListener.onReConnectSuccess();
            }
        }

        @Override
        public void onConnectionLost() {
        }

        @Override
        public void onConnectionInterrupted() {
            if (statusListener != null) {
                statusListener.onConnectionInterrupted();
            }
        }

        @Override
        public void onStreamPublish(int err) {
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid) {
        }
    };

    @Override
    public RtcUserEntity onDown() {
        // The own entity is taken before leaveStage removes it, so the listener and the operator
        // still get it.
        RtcUserEntity self = self();
        leaveStage();
        if (memberListener != null) {
            memberListener.onDown(self);
        }
        return self;
    }

    @Override
    public RtcUserEntity onSwitchAudio(boolean open) {
        RtcUserEntity self = self();
        // 11 reads as on and 10 as off in on(); off stage, self() returns an unstored entity, so
        // the change is not kept.
        self.audio = open ? 11 : 10;
        applyMedia(self);
        if (mediaStatusListener != null) {
            if (open) {
                mediaStatusListener.onAudioOpen(self);
            } else {
                mediaStatusListener.onAudioClose(self);
            }
        }
        return self;
    }

    @Override
    public RtcUserEntity onSwitchVideo(boolean open) {
        RtcUserEntity self = self();
        // Same 11/10 encoding as audio; applyMedia enables or disables the local camera to match.
        self.video = open ? 11 : 10;
        applyMedia(self);
        if (mediaStatusListener != null) {
            if (open) {
                mediaStatusListener.onVideoOpen(self);
            } else {
                mediaStatusListener.onVideoClose(self);
            }
        }
        return self;
    }

    @Override
    public void onSwapVideo() {
        if (engine != null) {
            engine.switchCamera();
        }
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        if (engine != null) {
            engine.adjustPlaybackSignalVolume(volume);
        }
    }

    @Override
    public void onOpen() {
        if (statusListener != null) {
            statusListener.onOpen();
        }
    }

    @Override
    public void onClose() {
        // Closing the stage takes this user and everyone else off and releases the engine.
        leaveStage();
        upUsers.clear();
        if (statusListener != null) {
            statusListener.onClose();
        }
    }

    /**
     * @param isSelf whether the user is this one
     */
    @Override
    public void onUp(boolean isSelf, RtcUserEntity up) {
        // Stored before joinStage, so the identity check in its reply finds this exact entity.
        upUsers.put(up.xid, up);
        if (isSelf) {
            // 2: 已上讲台
            RtcInfoRepository.getInstance().setUserApplyStatus(2);
            joinStage(up);
        } else if (memberListener != null) {
            // Another user gets a view only if the engine exists; before the own join the listener
            // gets null.
            memberListener.onUp(up, engine == null ? null : engine.setUpVideo(up.xid, RtcVideoType.VIDEO_REMOTE));
        }
    }

    @Override
    public void onDown(boolean isSelf, RtcUserEntity down) {
        // isSelf is not checked: the entry goes and the listener hears of it, whoever it was.
        upUsers.remove(down.xid);
        if (memberListener != null) {
            memberListener.onDown(down);
        }
    }

    @Override
    public void onKicked(boolean isSelf, RtcUserEntity kicked) {
        upUsers.remove(kicked.xid);
        // Only a kick of this user leaves the channel and releases the engine.
        if (isSelf) {
            leaveStage();
        }
        if (memberListener != null) {
            memberListener.onKick(kicked);
        }
    }

    @Override
    public void onInvite(boolean isSelf, RtcInviteEntity inviteEntity) {
        // Invites meant for other users are ignored.
        if (isSelf && memberListener != null) {
            memberListener.onInvite();
        }
    }

    /**
     * The answers to invites are the teacher's concern.
     */
    @Override
    public void onRespondInvite(boolean isSelf, RtcRespondInviteEntity respondInviteEntity) {
    }

    @Override
    public void onOpenVideo(int xid, boolean isSelf, int msgType) {
        // media returns null when the user is off stage or no media listener is set, so the call
        // below never meets a null listener.
        RtcUserEntity user = media(xid, isSelf, msgType, true);
        if (user != null) {
            mediaStatusListener.onVideoOpen(user);
        }
    }

    @Override
    public void onCloseVideo(int xid, boolean isSelf, int msgType) {
        RtcUserEntity user = media(xid, isSelf, msgType, true);
        if (user != null) {
            mediaStatusListener.onVideoClose(user);
        }
    }

    @Override
    public void onOpenAudio(int xid, boolean isSelf, int msgType) {
        RtcUserEntity user = media(xid, isSelf, msgType, false);
        if (user != null) {
            mediaStatusListener.onAudioOpen(user);
        }
    }

    @Override
    public void onCloseAudio(int xid, boolean isSelf, int msgType) {
        RtcUserEntity user = media(xid, isSelf, msgType, false);
        if (user != null) {
            mediaStatusListener.onAudioClose(user);
        }
    }

    /**
     * Keeps an on-stage user's new video or audio status, applies the own one to the engine, and
     * answers the user when the media listener is to hear of it.
     */
    private RtcUserEntity media(int xid, boolean isSelf, int msgType, boolean video) {
        // Events for users not in the stage map are dropped without any notice.
        RtcUserEntity user = upUsers.get(xid);
        if (user == null) {
            return null;
        }
        if (video) {
            // The event's msgType is stored as the media state as it came; on() then reads 1 or 11
            // as on.
            user.video = msgType;
        } else {
            user.audio = msgType;
        }
        if (isSelf) {
            applyMedia(user);
        }
        // The state is stored even without a listener; null here only skips the notice.
        return mediaStatusListener == null ? null : user;
    }

    /**
     * @param xid the user given or refused draw power, -1 for every user
     * @param job 1 gives draw power, 2 takes it
     */
    @Override
    public void receiveDrawPower(int xid, int job, boolean isAdmin) {
        // && binds tighter than ||, so this returns for an event aimed at another user, for a
        // change that matches the current state (e.g. job 1 while already drawing), or when no
        // whiteboard is set.
        if (xid != -1 && xid != selfXid() || (job == 1) == drawing || whiteboard == null) {
            return;
        }
        // Any job other than 1 counts as taking power away.
        drawing = job == 1;
        whiteboard.setIsDraw(drawing);
        if (drawing) {
            // The board's operate listener starts and stops together with draw power.
            whiteboard.startCallOperateListener();
        } else {
            whiteboard.stopCallOperateListener();
        }
        if (powerListener != null) {
            if (drawing) {
                // Off stage, self() is a fresh entity that holds only the xid.
                powerListener.onDrawEnable(self());
            } else {
                powerListener.onDrawDisable(self());
            }
        }
    }
}
