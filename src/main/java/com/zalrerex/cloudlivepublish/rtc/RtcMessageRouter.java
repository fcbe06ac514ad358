/*
 * Turns RTC signal commands with JSON bodies into typed listener calls. Membership commands (up,
 * down, kick, apply, cancel, stop) go to RtcSignalListener, rtc:media goes to MediaListener by its
 * job code, and rtc:power goes to PowerListener. A command is forwarded only when its listener is
 * set and, except for rtc:stop, a body is present; unknown commands are ignored.
 */
package com.zalrerex.cloudlivepublish.rtc;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;

import org.json.JSONObject;

/**
 * rtc信令消息分发工具类
 */
public final class RtcMessageRouter {
    private RtcSignalListener signalListener;
    private MediaListener mediaListener;
    private PowerListener powerListener;

    public final void setPowerListener(PowerListener powerListener) {
        this.powerListener = powerListener;
    }

    public final void setSignalListener(RtcSignalListener signalListener) {
        this.signalListener = signalListener;
    }

    public final void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public final void dispatch(String command, JSONObject jsonObject) {
        // Null or empty commands return here; a switch on a null String would throw
        // NullPointerException.
        if (TextUtils.isEmpty(command)) {
            return;
        }
        switch (command) {
            case "rtc:up":
                if (jsonObject != null && signalListener != null) {
                    // The body is turned back into text and parsed by the entity's parseData.
                    signalListener.onUp(RtcUserEntity.parseData(jsonObject.toString()));
                }
                break;
            case "rtc:down":
                if (signalListener != null && jsonObject != null) {
                    signalListener.onDown(RtcUserEntity.parseData(jsonObject.toString()));
                }
                break;
            case "rtc:kick":
                if (signalListener != null && jsonObject != null) {
                    signalListener.onKicked(RtcUserEntity.parseData(jsonObject.toString()));
                }
                break;
            case "rtc:apply":
                if (signalListener != null && jsonObject != null) {
                    signalListener.onApply(RtcApplyEntity.parseData(jsonObject.toString()));
                }
                break;
            case "rtc:cancel":
                if (signalListener != null && jsonObject != null) {
                    signalListener.onCancle(RtcApplyEntity.parseData(jsonObject.toString()));
                }
                break;
            case "rtc:media":
                if (mediaListener != null && jsonObject != null) {
                    // Missing job or xid default to -1 and a missing status to 0, and a job
                    // outside 1 to 4 matches no case. For example, {"job":3,"xid":7,"status":11}
                    // calls onOpenAudio(7, 11).
                    int job = jsonObject.optInt("job", -1);
                    int xid = jsonObject.optInt("xid", -1);
                    int status = jsonObject.optInt("status", 0);
                    switch (job) {
                        case 3:
                            mediaListener.onOpenAudio(xid, status);
                            break;
                        case 4:
                            mediaListener.onCloseAudio(xid, status);
                            break;
                        case 1:
                            mediaListener.onOpenVideo(xid, status);
                            break;
                        case 2:
                            mediaListener.onCloseVideo(xid, status);
                            break;
                    }
                }
                break;
            case "rtc:power":
                if (jsonObject != null) {
                    int xid = jsonObject.optInt("xid", -1);
                    // The job field is passed as the status argument of onPowerChanged, and
                    // missing fields arrive as -1.
                    int opt = jsonObject.optInt("job", -1);
                    if (powerListener != null) {
                        powerListener.onPowerChanged(xid, opt);
                    }
                }
                break;
            case "rtc:stop":
                // Forwarded even when jsonObject is null, since onClose takes no data.
                if (signalListener != null) {
                    signalListener.onClose();
                }
                break;
        }
    }

    /**
     * Receives rtc:power changes; status carries the message's job value.
     */
    public interface PowerListener {
        void onPowerChanged(int xid, int status);
    }

    /**
     * Status is the raw status field. RtcController treats 11 or 1 as enabled when the xid is 1,
     * the local user.
     */
    public interface MediaListener {
        /**
         * 音频打开回调
         *
         * @param xid 音频打开的用户xid
         */
        void onOpenAudio(int xid, int status);

        /**
         * 音频关闭回调
         *
         * @param xid 音频关闭的用户xid
         */
        void onCloseAudio(int xid, int status);

        /**
         * 视频打开回调
         *
         * @param xid 视频打开的用户xid
         */
        void onOpenVideo(int xid, int status);

        /**
         * 视频关闭回调
         *
         * @param xid 视频关闭的用户xid
         */

        void onCloseVideo(int xid, int status);
    }

    /**
     * Entities come from parseData on the message body; RtcController checks them for null in
     * onUp, onDown and onKicked.
     */
    public interface RtcSignalListener {
        /**
         * webrtc被停止时回调
         */
        void onClose();

        void onUp(RtcUserEntity entity);

        void onDown(RtcUserEntity entity);

        void onKicked(RtcUserEntity entity);

        void onApply(RtcApplyEntity entity);

        void onCancle(RtcApplyEntity entity);


    }
}
