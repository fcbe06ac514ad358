/*
 * Drives one RTC session for the host: it owns the engine handler, the cache of users on the mic
 * and the list of pending mic applications, and keeps the transcoding layout in step with who is
 * shown. It can be built only through Builder, whose build starts RtcModel.initRtcData.
 * RtcInitCallback then fills rtcEntity, configures the engine and creates the local preview, and
 * joinChannel does nothing until rtcEntity is set. Signal messages arrive through the
 * RtcSignalListener and MediaListener methods and engine events through RtcEventListener, and each
 * add or remove of a shown user is followed by setLiveTranscoding.
 */
package com.zalrerex.cloudlivepublish.rtc;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.zalrerex.cloudlivepublish.LiveEventDispatcher;
import com.zalrerex.cloudlivepublish.errors.ErrorMessages;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.RtcModel;
import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserCacher;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.VideoProfile;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.cloudlivepublish.rtc.layout.LiveTranscodingLayoutController;
import com.zalrerex.rtc.RtcEngineHandler;
import com.zalrerex.rtc.openlive.config.RtcVideoType;
import com.zalrerex.rtc.openlive.event.RtcEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rtc控制类
 */
public class RtcController implements RtcMessageRouter.RtcSignalListener
        , RtcMessageRouter.MediaListener
        , RtcEventListener {
    private Context context;

    /**
     * Handed to RtcModel.initRtcData by Builder.build to fetch the session data.
     */
    private String channelId;

    /**
     * Package-private so RtcInitCallback can turn it into the engine's encoder configuration.
     */
    VideoProfile videoProfile;

    /**
     * Null until RtcInitCallback.onInitSuccess stores the session data; joinChannel reads the
     * channel key, channel and xid from it.
     */
    RtcEntity rtcEntity;

    /**
     * Created in the constructor and set to null by rtcRelease, which is why callers check it
     * before use.
     */
    RtcEngineHandler engineHandler;

    /**
     * onUp records users who went up and onUserJoined records engine joins, and each then asks
     * isUserUp before showing the user.
     */
    private RtcUserCacher userCacher = new RtcUserCacher();

    /**
     * 收到的本地所有学生的申请
     */
    private List<RtcApplyEntity> applyList = new ArrayList<>();

    /**
     * Builds the LiveTranscoding layout from the users added and removed; setLiveTranscoding sends
     * its current state to the engine.
     */
    private LiveTranscodingLayoutController transcodingController;

    private OnRtcMemberListener memberListener;
    private JoinChannelListener joinChannelListener;
    /**
     * Package-private so Builder can set it and RtcInitCallback can report init success or failure
     * to it.
     */
    RtcCallback callback;
    private int layoutMode;
    /**
     * Kept so removePublishStream removes the same URL that was added; cleared by rtcRelease.
     */
    private String publishStreamUrl;
    private OnRtcErrorListener errorListener;
    private OnRtcMediaStatusListener mediaStatusListener;
    private OnRtcStatusListener statusListener;

    /**
     * Throws so that an instance can only come from Builder.
     */
    private RtcController() {
        throw new IllegalArgumentException();
    }

    private RtcController(Builder builder) {
        this.context = builder.context;
        this.channelId = builder.channelId;
        this.videoProfile = builder.videoProfile;
        this.layoutMode = builder.layoutMode;
        // Users already on the mic when the controller is built are cached at once.
        userCacher.addUpUserMap(builder.userMap);
        engineHandler = new RtcEngineHandler(context);
        // Engine events come back to this controller's RtcEventListener methods.
        engineHandler.setRtcEventListener(this);
        transcodingController = new LiveTranscodingLayoutController(videoProfile, layoutMode);
        // These three listeners are looked up once, here; any registered later with
        // LiveEventDispatcher are not seen by this controller, and any not registered stay null.
        errorListener = (OnRtcErrorListener) LiveEventDispatcher.getInstance().getListener(4099);
        mediaStatusListener = (OnRtcMediaStatusListener) LiveEventDispatcher.getInstance().getListener(4100);
        statusListener = (OnRtcStatusListener) LiveEventDispatcher.getInstance().getListener(4112);
    }

    /**
     * Shows a user on the mic: asks the engine for a remote video view for its xid and gives it to
     * memberListener. It then adds the xid to the transcoding layout and pushes the new layout.
     * Called from onUp and onUserJoined.
     */
    private void notifyUserUp(RtcUserEntity entity) {
        if (engineHandler != null) {
            SurfaceView view = engineHandler.setUpVideo(entity.getXid()
                    , RtcVideoType.VIDEO_REMOTE);
            if (memberListener != null && entity != null && view != null) {
                memberListener.onUp(entity, view);
            }
        }

        if (transcodingController != null) {
            transcodingController.addUser(entity.getXid());
            setLiveTranscoding();
        }
    }

    /**
     * Drops the first pending application whose xid matches the entity, so a user who goes up,
     * goes down or is kicked no longer appears as applying.
     */
    private void removeApplyEntity(RtcUserEntity entity) {
        if (applyList != null && !applyList.isEmpty() && entity != null) {
            for (int i = 0; i < applyList.size(); i++) {
                if (applyList.get(i).getXid() == entity.getXid()) {
                    applyList.remove(i);
                    // Stops after one removal, so a second application with the same xid stays in
                    // the list.
                    break;
                }
            }
        }
    }

    /**
     * Sends each application whose status is not "allow" through onApply, so it enters applyList
     * and memberListener hears of it. A null status counts as not allowed.
     */
    public void addApplyList(List<RtcApplyEntity> list) {
        for (RtcApplyEntity applyRtcEntity : list) {
            if (!"allow".equals(applyRtcEntity.getStatus())) {
                onApply(applyRtcEntity);
            }
        }
    }

    public void addPublishStreamUrl(String url, boolean isOpenTranscoding) {
        // A null or empty URL is ignored and the previously stored publishStreamUrl is kept.
        if (engineHandler != null && !TextUtils.isEmpty(url)) {
            publishStreamUrl = url;
            engineHandler.addPublishStreamUrl(url, isOpenTranscoding);
        }
    }

    public void addUpUserEntity(RtcUserEntity entity) {
        if (userCacher != null && entity != null) {
            userCacher.addUpUser(entity);
        }
    }

    public void addUpUserMap(Map<Integer, RtcUserEntity> map) {
        if (userCacher != null && map != null) {
            userCacher.addUpUserMap(map);
        }
    }

    public void clearRtcUpUser() {
        if (userCacher != null) {
            userCacher.clearRtcUpUser();
        }
    }

    public void clearRtcUserCacher() {
        if (userCacher != null) {
            userCacher.clearAll();
        }
    }

    /**
     * Creates the local preview, caches the entity as the host (a blank one when there is no
     * user) and takes its nickname from DataRepository.getUser() when there is one.
     */
    public void createLocalVideo(RtcUserEntity entity) {
        if (engineHandler != null && entity != null) {
            SurfaceView view = engineHandler.createLocalVideo(entity.getXid(), entity.isAudioOpen(),
                    entity.isVideoOpen());
            RtcUserEntity myselfEntity = DataRepository.getUser() == null ? new RtcUserEntity() : entity;
            if (DataRepository.getUser() != null) {
                myselfEntity.setNickname(DataRepository.getUser().nickname);
            }
            userCacher.addZhuboEntity(myselfEntity);
            if (memberListener != null & view != null) {
                memberListener.onUp(myselfEntity, view);
            }
        }
    }


    /**
     * Returns the live list rather than a copy, so changes made by callers alter this controller's
     * pending applications.
     */
    public List<RtcApplyEntity> getApplyRtcList() {
        return applyList;
    }

    public List<RtcUserEntity> getRtcUserEntityList() {
        if (userCacher == null) {
            return new ArrayList<>();
        } else {

            return userCacher.getRtcUserEntityList();
        }
    }

    public RtcUserEntity getUpUserEntity(int xid) {
        return userCacher.getUpUserEntity(xid);
    }

    /**
     * 加入Rtc房间
     */
    public void joinChannel() {
        // Does nothing until rtcEntity is set. The xid is stored as a string and parseInt throws
        // NumberFormatException unless it is a decimal integer; for example "1" gives uid 1, the
        // only uid onJoinChannelSuccess reports.
        if (engineHandler != null && rtcEntity != null) {
            engineHandler.joinChannel(rtcEntity.getChannelKey(), rtcEntity.getChannel()
                    , Integer.parseInt(rtcEntity.getXid()));
        }
    }

    public void leaveChanel() {
        engineHandler.leaveChannel();
    }

    /**
     * 本地用户(xid为1)的音视频如已关闭，则重新开启
     */
    public void multiMediaReset() {
        if (userCacher != null) {
            RtcUserEntity zhuboEntity = userCacher.getUpUserEntity(1);
            if (zhuboEntity != null) {
                if (!zhuboEntity.isAudioOpen()) {
                    // Status 11 is passed on as if a media message had arrived. onOpenAudio then
                    // unmutes the local stream for xid 1, because switchAudio counts 11 as
                    // enabled, and it also updates the cache and notifies mediaStatusListener.
                    onOpenAudio(1, 11);
                }
                if (!zhuboEntity.isVideoOpen()) {
                    onOpenVideo(1, 11);
                }
            }
        }
    }

    @Override
    public void onApply(RtcApplyEntity entity) {
        // No duplicate check, so a repeated rtc:apply adds a second entry.
        applyList.add(entity);
        if (memberListener != null) {
            memberListener.onApply(entity);
        }
    }

    @Override
    public void onCancle(RtcApplyEntity entity) {
        // Removal here goes through the entity's equals, unlike removeApplyEntity, which matches
        // by xid.
        applyList.remove(entity);
        if (memberListener != null) {
            memberListener.onCancle(entity);
        }
    }

    /**
     * Handles rtc:stop: drops all pending applications, empties the transcoding layout and pushes
     * it, then forgets the users on the mic.
     */
    @Override
    public void onClose() {
        applyList.clear();
        transcodingController.close();
        setLiveTranscoding();
        clearRtcUpUser();
    }

    @Override
    public void onCloseAudio(int xid, int status) {
        // For xid 1, the local user, the engine's local audio is switched according to status
        // before the cache is updated. Other xids only change the cache, and mediaStatusListener
        // hears of it only when updateAudio returns an entity.
        if (userCacher != null) {
            if (xid == 1) {
                switchAudio(status);
            }
            RtcUserEntity entity = userCacher.updateAudio(xid, status);
            if (entity != null && mediaStatusListener != null) {
                mediaStatusListener.onAudioClose(entity);
            }
        }
    }

    @Override
    public void onCloseVideo(int xid, int status) {
        // Same pattern as onCloseAudio: only xid 1 touches the engine, via switchVideo, and the
        // listener is told only when the cache returns an entity.
        if (userCacher != null) {
            if (xid == 1) {
                switchVideo(status);
            }
            RtcUserEntity entity = userCacher.updateVideo(xid, status);
            if (entity != null && mediaStatusListener != null) {
                mediaStatusListener.onVideoClose(entity);
            }
        }
    }

    @Override
    public void onConnectionInterrupted() {
        if (statusListener != null) {
            statusListener.onConnectionInterrupted();
        }
    }

    @Override
    public void onConnectionLost() {

    }

    @Override
    public void onDown(RtcUserEntity entity) {
        // Handles rtc:down. The user is removed from the layout, and the new layout is pushed,
        // then from the pending applications and from the cache, and only then is memberListener
        // told.
        if (entity != null) {
            if (transcodingController != null) {
                transcodingController.removeUser(entity.getXid());
                setLiveTranscoding();
            }
            removeApplyEntity(entity);
            removeUpUserEntity(entity.getXid());
            if (memberListener != null) {
                memberListener.onDown(entity);
            }
        }
    }

    @Override
    public void onError(int err) {
        if (errorListener != null) {
            // Engine error codes are turned into text by ErrorMessages before they reach
            // errorListener.
            errorListener.onError(err, ErrorMessages.getErrorMessage(err));
        }
    }

    @Override
    public void onFirstLocalVideoFrame() {

    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid) {

    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        if (joinChannelListener != null) {
            // Only a join with uid 1 is reported to joinChannelListener; joins with other uids are
            // ignored here.
            if (uid == 1) {
                joinChannelListener.onJoined();
            }
        }
    }

    @Override
    public void onKicked(RtcUserEntity entity) {
        // Same clean-up as onDown, but memberListener is told through onKick.
        if (entity != null) {
            if (transcodingController != null) {
                transcodingController.removeUser(entity.getXid());
                setLiveTranscoding();
            }
            removeApplyEntity(entity);
            removeUpUserEntity(entity.getXid());
            if (memberListener != null) {
                memberListener.onKick(entity);
            }
        }
    }

    @Override
    public void onNetworkQuality(int uid) {

    }

    @Override
    public void onOpenAudio(int xid, int status) {
        if (userCacher != null) {
            if (xid == 1) {
                switchAudio(status);
            }
            RtcUserEntity entity = userCacher.updateAudio(xid, status);
            if (entity != null && mediaStatusListener != null) {
                mediaStatusListener.onAudioOpen(entity);
            }
        }
    }

    @Override
    public void onOpenVideo(int xid, int status) {
        if (userCacher != null) {
            if (xid == 1) {
                switchVideo(status);
            }
            RtcUserEntity entity = userCacher.updateVideo(xid, status);
            if (entity != null && mediaStatusListener != null) {
                mediaStatusListener.onVideoOpen(entity);
            }
        }
    }

    @Override
    public void onRejoinChannelSuccess() {
        if (statusListener != null) {
            statusListener.onReConnectSuccess();
        }
    }

    @Override
    public void onStreamPublish(int err) {
        // Zero counts as success and is ignored; any other code reaches errorListener with a fixed
        // message instead of a looked-up one.
        if (err != 0 & errorListener != null) {
            errorListener.onError(err, ":onStreamPublish");
        }
    }

    @Override
    public void onUp(RtcUserEntity entity) {
        // Handles rtc:up: the user leaves the application list and enters the cache, and is shown
        // now only if isUserUp already holds. If it does not, onUserJoined checks again when the
        // engine reports that xid.
        if (entity != null && userCacher != null) {
            removeApplyEntity(entity);
            addUpUserEntity(entity);
            if (userCacher.isUserUp(entity.getXid())) {
                notifyUserUp(entity);
            }
        }
    }

    @Override
    public void onUserJoined(int xid, int version) {
        // Engine callback for a remote uid: the join is recorded first so that isUserUp can take
        // it into account, and the user is shown if it is also up.
        userCacher.addJoined(xid);
        if (userCacher.isUserUp(xid)) {
            RtcUserEntity entity = userCacher.getUpUserEntity(xid);
            if (entity != null) {
                notifyUserUp(entity);
            }
        }
    }

    @Override
    public void onUserMuteAudio(int xid, boolean muted) {

    }

    @Override
    public void onUserMuteVideo(int xid, boolean muted) {

    }

    @Override
    public void onUserOffline(int xid, int why) {
        // Reports only xids the cache holds; the cache entry itself is left in place.
        if (memberListener != null && userCacher.contains(xid)) {
            memberListener.onOffline(userCacher.getUpUserEntity(xid), why);
        }
    }


    @Override
    public void onWarning(int warn) {

    }

    /**
     * Tears down the session: drops the transcoding controller, the callback and the pending
     * applications, empties the user cache, then leaves the channel and releases the engine
     * through rtcRelease.
     */
    public void release() {
        transcodingController = null;
        callback = null;
        applyList.clear();
        if (transcodingController != null) {
            transcodingController.release();
        }
        clearRtcUserCacher();
        rtcRelease();
    }

    /**
     * Empties the layout and removes the URL last given to addPublishStreamUrl; publishStreamUrl
     * itself is kept until rtcRelease.
     */
    public void removePublishStream() {
        if (transcodingController != null) {
            transcodingController.close();
        }
        if (engineHandler != null && !TextUtils.isEmpty(publishStreamUrl)) {
            engineHandler.removePublishStreamUrl(publishStreamUrl);
        }
    }

    /**
     * Returns what the cache removed for this xid.
     */
    public RtcUserEntity removeUpUserEntity(int xid) {
        return userCacher.remove(xid);
    }

    /**
     * A second call does nothing, because engineHandler is null after the first.
     */
    public void rtcRelease() {
        if (engineHandler != null) {
            publishStreamUrl = null;
            engineHandler.leaveChannel();
            engineHandler.release();
            engineHandler = null;
        }

    }

    public void setJoinChannelListener(JoinChannelListener listener) {
        this.joinChannelListener = listener;
    }

    /**
     * Called after each addUser and removeUser in this class, so that the engine's layout matches
     * the users shown.
     */
    public void setLiveTranscoding() {
        if (engineHandler != null && transcodingController != null) {
            engineHandler.setLiveTranscoding(transcodingController.getLiveTranscoding());
        }
    }

    public void setOnRtcMemberListener(OnRtcMemberListener listener) {
        this.memberListener = listener;
    }

    /**
     * The extra info travels inside the transcoding config, so it is stored on the layout
     * controller and the whole layout is pushed again.
     */
    public void setUserConfigExtraInfo(String info) {
        if (engineHandler != null && transcodingController != null) {
            transcodingController.setUserConfigExtraInfo(info);
            engineHandler.setLiveTranscoding(transcodingController.getLiveTranscoding());
        }
    }

    public void switchAudio(int status) {
        if (engineHandler != null) {
            // Status 11 or 1 counts as enabled and anything else mutes. For example, 11 gives
            // muteLocalAudioStream(false) and 0 gives muteLocalAudioStream(true).
            boolean enable = status == 11 || status == 1 ? true : false;
            engineHandler.muteLocalAudioStream(!enable);
        }
    }

    public void switchCamera() {
        if (engineHandler != null) {
            engineHandler.switchCamera();
        }
    }

    public void switchVideo(int status) {
        if (engineHandler != null) {
            // Same status rule as switchAudio, but video is turned on or off with enableLocalVideo
            // instead of being muted.
            boolean enable = status == 11 || status == 1 ? true : false;
            engineHandler.enableLocalVideo(enable);
        }
    }

    /**
     * 更新画布权限
     */
    public RtcUserEntity updateDrawPower(int xid, int type) {
        return userCacher.updateDrawPower(xid, type);
    }

    /**
     * Goes to the same cache method as updateDrawPower, so both give the same result.
     */
    public RtcUserEntity updatePower(int xid, int type) {
        return userCacher.updateDrawPower(xid, type);
    }

    public void updateScore(int xid, int score) {
        userCacher.updateScore(xid, score);
    }

    /**
     * Told when the engine reports a channel join with uid 1.
     */
    public interface JoinChannelListener {
        void onJoined();
    }

    /**
     * Receives the outcome of the init started by build, by way of RtcInitCallback.
     */
    public interface RtcCallback {
        void onFail(int errCode, String msg);

        void onSuccess();
    }

    /**
     * Collects settings for RtcController. Fields left unset keep their Java defaults, null or 0,
     * and are passed on as they are.
     */
    public static final class Builder {
        private Context context;
        private String channelId;
        private int layoutMode;
        private Map<Integer, RtcUserEntity> userMap;
        private OnRtcMemberListener memberListener;
        private JoinChannelListener joinChannelListener;
        private RtcCallback callback;
        private VideoProfile videoProfile;


        public Builder(Context context) {
            this.context = context;
        }

        public final Builder setLayoutMode(int layoutMode) {
            this.layoutMode = layoutMode;
            return this;
        }

        public final Builder setCallback(RtcCallback callback) {
            this.callback = callback;
            return this;
        }

        public final Builder setJoinChannelListener(JoinChannelListener listener) {
            this.joinChannelListener = listener;
            return this;
        }

        public final Builder setVideoProfile(VideoProfile videoProfile) {
            this.videoProfile = videoProfile;
            return this;
        }

        public final Builder setMemberListener(OnRtcMemberListener memberListener) {
            this.memberListener = memberListener;
            return this;
        }

        public final Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public final Builder setUserMap(Map<Integer, RtcUserEntity> userMap) {
            this.userMap = userMap;
            return this;
        }

        /**
         * The host entity is not used at construction: RtcInitCallback keeps it and creates the
         * local preview with it once init succeeds. The controller is returned right after init is
         * started.
         */
        public final RtcController build(RtcUserEntity zhuboEntity) {
            RtcController controller = new RtcController(this);
            // Listeners and callback are set before initRtcData is called, so that the result
            // finds them even if it arrives at once.
            controller.setJoinChannelListener(joinChannelListener);
            controller.callback = callback;
            controller.setOnRtcMemberListener(memberListener);
            RtcModel rtcModel = new RtcModel();
            rtcModel.initRtcData(controller.channelId, new RtcInitCallback(controller, zhuboEntity));
            return controller;
        }
    }


}
