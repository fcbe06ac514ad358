/*
 * Routes named RTC server events with JSON payloads to up to four optional listeners.
 * dispatchEvent decides once whether the payload's "xid" matches MtConfig.xid, then switches on
 * the event name, parses the payload into an entity where one exists and calls the matching
 * listener with that self flag. Listeners are set independently and cleared together; unset ones
 * simply drop their events.
 */
package com.zalrerex.sdk.rtc;

import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.rtc.entity.RtcInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcRespondInviteEntity;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

import org.json.JSONObject;

public final class RtcEventDispatcher {
    private RtcEventDispatcher.PowerListener            powerListener;
    private RtcEventDispatcher.StateListener            stateListener;
    private RtcEventDispatcher.UserListener             userListener;
    private RtcEventDispatcher.MediaListener            mediaListener;

    public final void clearListeners() {
        powerListener = null;
        stateListener = null;
        userListener = null;
        mediaListener = null;
    }

    public final void setPowerListener(RtcEventDispatcher.PowerListener powerListener) {
        this.powerListener = powerListener;
    }

    public final void setUserListener(RtcEventDispatcher.UserListener userListener) {
        this.userListener = userListener;
    }

    public final void setStateListener(RtcEventDispatcher.StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public final void setMediaListener(RtcEventDispatcher.MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /**
     * Tells the power listener that draw power is revoked, sending xid -1, job 2 and isAdmin
     * false; used on rtc:stop and when the local user leaves the stage.
     */
    private void resetDrawPower() {
        if (null != powerListener) {
            powerListener.receiveDrawPower(-1, 2, false);
        }
    }

    public final void dispatchEvent(String event, JSONObject data) {
        // Null or empty event names are ignored; unknown names fall through to the empty default.
        if (TextUtils.isEmpty(event)) return;
        //判断发给自己的
        String dataXid;
        // isSelf needs a non-null payload whose "xid" string is non-empty and equal to
        // MtConfig.xid; e.g. {"xid":"42"} with MtConfig.xid "42" gives true, while a missing xid
        // gives false.
        boolean isSelf = (null != data && !TextUtils.isEmpty(dataXid = data.optString("xid")) && MtConfig.xid.equals(dataXid));
        switch (event) {
            case "rtc:start": //连麦开始
                if (null != stateListener) {
                    stateListener.onOpen();
                }
                break;
            case "rtc:stop": //连麦关闭
                // Draw power is revoked before onClose, so the power listener is updated first.
                resetDrawPower();
                if (null != stateListener) {
                    stateListener.onClose();
                }
                break;
            case "rtc:up": //上麦
                if (null != data) {
                    RtcUserEntity up = RtcUserEntity.parseData(data.toString());
                    if (null != userListener) {
                        userListener.onUp(isSelf, up);
                    }
                }
                break;
            case "rtc:down": //下麦
                // For the local user only draw power is reset; userListener.onDown is reached only
                // for other users, so its isSelf argument is false there.
                if (isSelf) {
                    resetDrawPower();
                } else {
                    if (null != userListener && null != data) {
                        RtcUserEntity down = RtcUserEntity.parseData(data.toString());
                        userListener.onDown(isSelf, down);
                    }
                }
                break;
            case "rtc:kick": //被踢下麦
                // Unlike rtc:down, a kick resets local draw power and still notifies the user
                // listener, for the local user and for others.
                if (isSelf) {
                    resetDrawPower();
                }
                if (null != userListener && null != data) {
                    RtcUserEntity kicked = RtcUserEntity.parseData(data.toString());
                    userListener.onKicked(isSelf, kicked);
                }
                break;
            case "rtc:invite": //邀请上麦
                if (null != data) {
                    RtcInviteEntity invite = RtcInviteEntity.parseData(data.toString());
                    // instanceof is false for null, so this also covers a missing user listener.
                    if (userListener instanceof RtcEventDispatcher.InviteListener) {
                        ((RtcEventDispatcher.InviteListener) userListener).onInvite(isSelf, invite);
                    }
                }
                break;
            case "rtc:respondinvite": //回应邀请
                if (null != data) {
                    RtcRespondInviteEntity respondInvite = RtcRespondInviteEntity.parseData(data.toString());
                    if (userListener instanceof RtcEventDispatcher.InviteListener) {
                        ((RtcEventDispatcher.InviteListener) userListener).onRespondInvite(isSelf, respondInvite);
                    }
                }
                break;
            case "rtc:power": //绘图权限
                if (null != data) {
                    // Here xid is read as an int, unlike the string comparison behind isSelf; a
                    // missing field becomes -1.
                    int xid = data.optInt("xid", -1);
                    int job = data.optInt("job", -1);
                    if (null != powerListener) {
                        powerListener.receiveDrawPower(xid, job, true);
                    }
                }
                break;
            case "rtc:media": //音视频开关
                if (null != mediaListener && null != data) {
                    int job = data.optInt("job", -1);
                    int xid = data.optInt("xid", -1);
                    int status = data.optInt("status", 0);
                    //状态 10、11 不通知本人
                    if (isSelf && (status == 10 || status == 11)) {
                        return;
                    }
                    // Jobs 1 to 4 map to open video, close video, open audio, close audio; any
                    // other job, including the -1 default, notifies no one.
                    switch (job) {
                        case 1: //开始视频
                            mediaListener.onOpenVideo(xid, isSelf, status);
                            break;
                        case 2: //关闭视频
                            mediaListener.onCloseVideo(xid, isSelf, status);
                            break;
                        case 3: //打开音频
                            mediaListener.onOpenAudio(xid, isSelf, status);
                            break;
                        case 4: //关闭音频
                            mediaListener.onCloseAudio(xid, isSelf, status);
                            break;
                    }
                }
                break;
            default:
        }
    }

    public interface MediaListener {
        /**
         * msgType receives the "status" field of the rtc:media payload.
         */
        void onOpenVideo(int xid, boolean isSelf, int msgType);
        void onCloseVideo(int xid, boolean isSelf, int msgType);
        void onOpenAudio(int xid, boolean isSelf, int msgType);
        void onCloseAudio(int xid, boolean isSelf, int msgType);
    }

    public interface PowerListener {
        /**
         * isAdmin is true for rtc:power events and false for the local reset.
         */
        void receiveDrawPower(int xid, int job, boolean isAdmin);
    }

    public interface StateListener {
        void onOpen();
        void onClose();
    }

    public interface UserListener {
        void onUp(boolean isSelf, RtcUserEntity up);
        void onDown(boolean isSelf, RtcUserEntity down);
        void onKicked(boolean isSelf, RtcUserEntity kicked);
    }

    /**
     * Only user listeners that implement this extension receive rtc:invite and rtc:respondinvite.
     */
    public interface InviteListener extends UserListener {
        void onInvite(boolean isSelf, RtcInviteEntity inviteEntity);
        void onRespondInvite(boolean isSelf, RtcRespondInviteEntity respondInviteEntity);
    }
}
