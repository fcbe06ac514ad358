package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.LiveInfo;
import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.interfaces.Callback;

import java.util.List;

/**
 * The interactive (RTC) class.
 */
public interface ILiveRtc {

    /**
     * The teacher's interactive class: its start and stop, the RTC stage and its users' audio,
     * video and draw power; the host forwards its onPause, onResume and onDestroy events here.
     */
    interface LivePresenter {
        void startLive();

        void stopLive();

        void refresh();

        void onResume();

        void onPause();

        void onPause(boolean backMainRtc);

        void onDestroy();

        LiveInfo getLiveInfo();

        void openRtc(Callback<String> callback);

        void closeRtc(Callback<String> callback);

        void up(int xid, Callback<String> callback);

        void kick(int xid, Callback<String> callback);

        void openVideo(int xid, Callback<String> callback);

        void closeVideo(int xid, Callback<String> callback);

        void openAudio(int xid, Callback<String> callback);

        void closeAudio(int xid, Callback<String> callback);

        void giveDrawPower(int xid, Callback callback);

        void cancelDrawPower(int xid, Callback callback);

        void swapCamera();

        void multiMediaReset();

        List<RtcApplyEntity> getRtcApplyList();

        List<RtcUserEntity> getRtcUserEntityList();
    }
}
