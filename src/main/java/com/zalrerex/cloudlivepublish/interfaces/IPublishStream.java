package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.SpeedLine;
import com.zalrerex.livepublish.event.PublishStreamListener;
import com.zalrerex.livestreaming.model.VideoConfig;

/**
 * The push stream under the live presenter: stream, camera, audio, zoom and lifecycle.
 */
public interface IPublishStream {

    interface AdvStreamPresenter {
        void setStreamerListener(PublishStreamListener listener);

        boolean prepare();

        void startStream();

        void stopStream();

        /**
         * 0 stopped, 2 opening, 1 open.
         */
        int getStreamState();

        boolean resetVideoConfig(VideoConfig config);

        void changeSpeedLine(SpeedLine line, Callback callback);

        int getSendFrameRate();

        void openCamera();

        void releaseCamera();

        void swapCamera();

        void openVideo();

        void closeVideo();

        /**
         * Returns true when video is now off.
         */
        boolean toggleVideo();

        boolean isCloseVideo();

        int getOrientation();

        void setOrientation(int orientation);

        boolean isMute();

        void setIsMute(boolean mute);

        /**
         * Returns true when now muted.
         */
        boolean toggleMute();

        float getZoomPercent();

        void setZoomByPercent(float percent);

        void setSkinBlur(boolean enable);

        void onPause();

        void onResume();

        void onDestroy();
    }
}
