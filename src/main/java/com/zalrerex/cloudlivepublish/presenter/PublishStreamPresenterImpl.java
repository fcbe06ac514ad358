/*
 * Wraps a LivePublisher set up with filter mode, orientation and preview view. The presenter
 * registers as its stream listener, so each stream event passes through here before reaching the
 * listener set with setStreamerListener. prepare applies the stored stream setting and starts the
 * camera preview once the publisher is ready. Video on/off, mute, zoom, orientation and skin
 * filter go straight to the publisher. On open or reconnect success, a main-thread task starts
 * sending the live time into the stream; it stops on close success, on reconnecting and on
 * destroy.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.zalrerex.cloudlivepublish.common.CmdSender;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.StreamSetting;
import com.zalrerex.livepublish.event.PublishStreamListener;
import com.zalrerex.livepublish.publisher.LivePublisher;
import com.zalrerex.livestreaming.model.VideoConfig;

/**
 * The push stream over a LivePublisher: camera, microphone mute, zoom, orientation and skin filter,
 * and the stream events passed on to the listener. While the stream is open the live time goes
 * into it once a second as a flex message.
 */
public class PublishStreamPresenterImpl implements PublishStreamListener {
    protected Context context;
    protected Publisher publisher;
    protected PublishStreamListener listener;
    /**
     * When true, the camera stays released: openCamera, and so onResume, do nothing, and onPause
     * leaves the preview alone.
     */
    private boolean videoClosed;
    private final Handler timestampHandler = new Handler(Looper.getMainLooper());
    /**
     * The task posts itself again after 1000 ms as long as publisher is set. Once onDestroy has
     * nulled publisher, the check ends the loop.
     */
    private final Runnable timestampTask = new Runnable() {
        @Override
        public void run() {
            if (publisher != null) {
                publisher.live.sendFlexMessage("timestamp", String.valueOf(CmdSender.getTime()));
                timestampHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * @param publishType    filter mode: 1 hard (GPU), 2 soft
     * @param orientation    as Configuration's: 1 portrait, 2 landscape
     */
    public PublishStreamPresenterImpl(Context context, TextureView textureView, int publishType, int orientation) {
        this.context = context;
        LivePublisher live = new LivePublisher(context);
        live.setFilterMode(publishType);
        live.setOrientation(orientation);
        live.setPreviewView(textureView);
        // Because the presenter is the publisher's listener, it can start and stop the timestamp
        // task before passing each event on.
        live.setStreamListener(this);
        publisher = new Publisher(live);
    }

    public void setStreamerListener(PublishStreamListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the size and the chosen (else the first) bitrate of the course's stream setting.
     */
    public boolean prepare() {
        StreamSetting setting = DataRepository.getStreamSetting();
        if (setting != null) {
            publisher.live.setVideoSize(setting.width, setting.height);
            if (setting.bitrateConfigList != null && !setting.bitrateConfigList.isEmpty()) {
                // The first entry is the fallback, and the loop has no break, so when several
                // entries are selected the last one wins. With flags 0, 1, 0, the second entry's
                // bitrate and fps are used.
                StreamSetting.BitrateConfig chosen = setting.bitrateConfigList.get(0);
                for (StreamSetting.BitrateConfig config : setting.bitrateConfigList) {
                    if (config.getSelect() == 1) {
                        chosen = config;
                    }
                }
                publisher.live.setBitrate(chosen.getBitrate());
                publisher.live.setFps(chosen.getFps());
            }
        }
        // Preview and skin filter start only when the publisher reports it is ready; that result
        // is returned to the caller.
        boolean ready = publisher.live.prepare();
        if (ready) {
            publisher.live.startCameraPreview();
            if (SettingManager.isOpenSkinBlurFunction()) {
                publisher.live.enableFilter();
            }
        }
        return ready;
    }

    final void stopSendTimestamp() {
        timestampHandler.removeCallbacks(timestampTask);
    }

    public boolean resetVideoConfig(VideoConfig config) {
        return publisher.live.setVideoConfig(config);
    }

    public int getSendFrameRate() {
        return publisher.live.getSendFrameRate();
    }

    public void openCamera() {
        if (!videoClosed) {
            publisher.live.openCamera();
            publisher.live.startCameraPreview();
        }
    }

    public void releaseCamera() {
        publisher.live.releaseCamera();
    }

    public void swapCamera() {
        if (publisher.live.switchCamera()) {
            publisher.live.startCameraPreview();
        }
    }

    public void openVideo() {
        videoClosed = false;
        openCamera();
    }

    public void closeVideo() {
        videoClosed = true;
        publisher.live.releaseCamera();
    }

    public boolean toggleVideo() {
        if (videoClosed) {
            openVideo();
        } else {
            closeVideo();
        }
        // Returns the new state: true means video is now closed.
        return videoClosed;
    }

    public boolean isCloseVideo() {
        return videoClosed;
    }

    public int getOrientation() {
        return publisher.live.getOrientation();
    }

    public void setOrientation(int orientation) {
        publisher.live.setOrientation(orientation);
    }

    public boolean isMute() {
        return publisher.live.isMuted();
    }

    public void setIsMute(boolean mute) {
        publisher.live.setMuted(mute);
    }

    public boolean toggleMute() {
        setIsMute(!isMute());
        // Reads the state back from the publisher rather than returning the value it just set.
        return isMute();
    }

    public float getZoomPercent() {
        return publisher.live.getZoomLevel();
    }

    public void setZoomByPercent(float percent) {
        publisher.live.setZoom(percent);
    }

    public void setSkinBlur(boolean enable) {
        if (enable) {
            publisher.live.enableFilter();
        } else {
            publisher.live.restoreFilter();
        }
    }

    public void onPause() {
        if (!videoClosed) {
            // With video closed, closeVideo has already released the camera, so there is no
            // preview to stop.
            publisher.live.stopCameraPreview();
        }
    }

    /**
     * The camera may have been released while paused: it is opened again, unless video is off.
     */
    public void onResume() {
        openCamera();
    }

    public void onDestroy() {
        // The timestamp task is removed before publisher is nulled. After this publisher is null,
        // so the camera and stream methods can no longer be called.
        stopSendTimestamp();
        publisher.live.stopPublish();
        publisher.live.release();
        publisher = null;
    }

    @Override
    public void onStreamOpenSuccess() {
        // Removing the task first keeps a repeated open event from running two timestamp loops at
        // once.
        timestampHandler.removeCallbacks(timestampTask);
        timestampHandler.post(timestampTask);
        if (listener != null) {
            listener.onStreamOpenSuccess();
        }
    }

    @Override
    public void onStreamOpenFail() {
        if (listener != null) {
            listener.onStreamOpenFail();
        }
    }

    @Override
    public void onStreamCloseSuccess() {
        stopSendTimestamp();
        if (listener != null) {
            listener.onStreamCloseSuccess();
        }
    }

    @Override
    public void onStreamCloseFail() {
        if (listener != null) {
            listener.onStreamCloseFail();
        }
    }

    @Override
    public void onStreamReconnecting() {
        // No timestamps are sent while reconnecting; onStreamReconnectSuccess starts them again.
        stopSendTimestamp();
        if (listener != null) {
            listener.onStreamReconnecting();
        }
    }

    @Override
    public void onStreamReconnectSuccess() {
        timestampHandler.removeCallbacks(timestampTask);
        timestampHandler.post(timestampTask);
        if (listener != null) {
            listener.onStreamReconnectSuccess();
        }
    }

    @Override
    public void onStreamReconnectFail() {
        if (listener != null) {
            listener.onStreamReconnectFail();
        }
    }

    @Override
    public void onStreamWritFail() {
        if (listener != null) {
            listener.onStreamWritFail();
        }
    }

    /**
     * The stream calls as the presenters make them, on the LivePublisher: a push URL and record
     * path, start and stop; closed from a stop until the next start.
     */
    public static class Publisher {
        /**
         * Package-private, so the presenter and its timestamp task call the LivePublisher
         * directly.
         */
        final LivePublisher live;
        /**
         * Reflects only startStreaming and stopStreaming calls; stream events such as
         * onStreamCloseSuccess do not change it.
         */
        private boolean closed = true;
        private boolean streamOpened;

        Publisher(LivePublisher live) {
            this.live = live;
        }

        public void setPushUrl(String url) {
            live.setRtmpAddr(url);
        }

        public void setRecordPath(String path) {
            live.setMuxerPath(path);
        }

        public void startStreaming() {
            closed = false;
            live.startPublish();
        }

        public void stopStreaming() {
            closed = true;
            live.stopPublish();
        }

        public boolean isClosed() {
            return closed;
        }

        public void setStreamOpened(boolean opened) {
            streamOpened = opened;
        }
    }
}
