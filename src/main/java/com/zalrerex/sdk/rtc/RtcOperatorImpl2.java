/*
 * Client side of stage operations: apply, cancel, step down, media toggles and invite responses.
 * Each request goes through ContextHolder with a command name and job code; its reply is decoded
 * by ApplyResponseSubscriber, whose String outcome reaches a per-command callback that updates
 * RtcInfoRepository or asks the listener for an RtcUserEntity. Stage checks read the shared apply
 * status first and fail locally without posting.
 */
package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.ContextHolder;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.IInviteRespond;
import com.zalrerex.sdk.rtc.interfaces.IRtcOperator;
import com.zalrerex.sdk.rtc.interfaces.MultiMediable;

public final class RtcOperatorImpl2 implements IInviteRespond, IRtcOperator<String>, MultiMediable<RtcUserEntity> {
    /**
     * Package-private so the completion callbacks can read it when a reply arrives; when null, the
     * media and down callbacks build no entity.
     */
    RtcOperatorListener listener;

    private void postRequest(String command, int job, Callback<String> callback) {
        // Every command posted here, not only apply, is decoded by ApplyResponseSubscriber.
        ApplyResponseSubscriber subscriber = new ApplyResponseSubscriber(this, callback);
        ContextHolder.sendRtcOperation(command, job, subscriber);
    }

    // 申请状态 2 表示已上讲台
    private static boolean isOnStage() {
        return 2 == RtcInfoRepository.getInstance().getUserApplyStatus();
    }

    public final void swapVideo() {
        if (listener != null) {
            listener.onSwapVideo();
        }
    }

    public final void setListener(RtcOperatorListener listener) {
        this.listener = listener;
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        if (listener != null) {
            listener.adjustPlaybackSignalVolume(volume);
        }
    }

    @Override
    public void apply(Callback<String> callback) {
        // Job -1 is sent for commands that carry no media job.
        postRequest("apply", -1, new ApplyCallback(this, callback));
    }

    public final void clearListener() {
        listener = null;
    }

    @Override
    public void cancel(Callback<String> callback) {
        // Cancel is refused once the user is on stage (status 2), whereas down and the media
        // toggles are refused unless on stage.
        if (isOnStage()) {
            if (callback != null) {
                callback.failed("你已上讲台！");
            }
        } else {
            postRequest("cancel", -1, new CancelCallback(this, callback));
        }
    }

    @Override
    public void closeAudio(Callback<RtcUserEntity> callback) {
        if (!isOnStage()) {
            if (callback != null) {
                callback.failed("你未上讲台");
            }
            return;
        }
        // Media job codes match those in rtc:media events: 1 open video, 2 close video, 3 open
        // audio, 4 close audio.
        postRequest("media", 4, new CloseAudioCallback(this, callback));
    }

    @Override
    public void closeVideo(Callback<RtcUserEntity> callback) {
        if (!isOnStage()) {
            if (callback != null) {
                callback.failed("你未上讲台");
            }
            return;
        }
        postRequest("media", 2, new CloseVideoCallback(this, callback));
    }

    @Override
    public void down(Callback<RtcUserEntity> callback) {
        if (!isOnStage()) {
            if (callback != null) {
                callback.failed("你已下讲台！");
            }
        } else {
            postRequest("down", -1, new DownCallback(this, callback));
        }
    }

    @Override
    public void openAudio(Callback<RtcUserEntity> callback) {
        if (!isOnStage()) {
            if (callback != null) {
                callback.failed("您未上讲台");
            }
            return;
        }
        postRequest("media", 3, new OpenAudioCallback(this, callback));
    }

    @Override
    public void openVideo(Callback callback) {
        if (!isOnStage()) {
            if (callback != null) {
                callback.failed("你未上讲台");
            }
            return;
        }
        postRequest("media", 1, new OpenVideoCallback(this, callback));
    }

    @Override
    public void respondInvite(String status, Callback callback) {
        // Invite replies skip postRequest and the stage check, sending the caller's status string
        // through sendRtcResponse.
        ContextHolder.sendRtcResponse("respondInvite", status, new RespondInviteSubscriber(this, callback));
    }

    public interface RtcOperatorListener {
        /**
         * Each listener method returning RtcUserEntity supplies the value passed to the caller's
         * success callback.
         */
        RtcUserEntity onDown();

        RtcUserEntity onSwitchAudio(boolean open);

        RtcUserEntity onSwitchVideo(boolean open);

        void onSwapVideo();

        void adjustPlaybackSignalVolume(int volume);
    }
}
