/*
 * Base of a push client: subclasses create the video and audio clients and the sender, while this
 * class routes calls to them. Encoders hand tags to feed, which passes them to the sender; filter
 * calls are skipped, or return null, while the client they need is absent, but camera, zoom,
 * preview and video-config calls go straight to the video client and need it to exist.
 * Configuration copies video settings into coreParameters, and destroy tears the parts down under
 * the lock.
 */
package com.zalrerex.livestreaming.client;

import android.graphics.SurfaceTexture;

import com.zalrerex.livestreaming.core.listener.RESConnectionListener;
import com.zalrerex.livestreaming.filter.hardvideofilter.BaseHardVideoFilter;
import com.zalrerex.livestreaming.filter.softaudiofilter.BaseSoftAudioFilter;
import com.zalrerex.livestreaming.filter.softvideofilter.BaseSoftVideoFilter;
import com.zalrerex.livestreaming.model.RESConfig;
import com.zalrerex.livestreaming.model.RESCoreParameters;
import com.zalrerex.livestreaming.model.Size;
import com.zalrerex.livestreaming.model.VideoConfig;
import com.zalrerex.livestreaming.rtmp.RESFlvData;
import com.zalrerex.livestreaming.rtmp.RESFlvDataCollecter;
import com.zalrerex.livestreaming.rtmp.RESRtmpSender;

/**
 * A push client: video client, audio client, lock, shared parameters, RTMP sender and the
 * collector the encoders hand their tags to. Subclasses prepare, start and stop them.
 */
public abstract class RESClient {
    protected RESVideoClient videoClient;
    protected RESAudioClient audioClient;
    /**
     * Held by destroy while it tears down the sender and both clients.
     */
    protected final Object lock = new Object();
    /**
     * Created once with the client and filled by applyConfig.
     */
    protected final RESCoreParameters coreParameters = new RESCoreParameters();
    protected RESRtmpSender rtmpSender;
    protected RESFlvDataCollecter dataCollecter;

    public abstract boolean prepare(RESConfig resConfig);

    public abstract void startStreaming();

    public abstract void stopStreaming();

    /**
     * Takes the video size, rate, bitrate and the cameras' direction modes from the config; a
     * front camera's mode must carry the flip bit (1).
     */
    protected void applyConfig(RESConfig config) {
        // Mode 1 or 3 passes; 0 or 2 throws before any setting is copied, leaving coreParameters
        // untouched.
        if ((config.getFrontCameraDirectionMode() & 1) == 0) {
            throw new IllegalArgumentException("front camera direction mode must be flipped");
        }
        coreParameters.frontCameraDirectionMode = config.getFrontCameraDirectionMode();
        coreParameters.backCameraDirectionMode = config.getBackCameraDirectionMode();
        coreParameters.videoWidth = config.getTargetVideoSize().getWidth();
        coreParameters.videoHeight = config.getTargetVideoSize().getHeight();
        coreParameters.videoFPS = config.getVideoFPS();
        // Audio settings are left as coreParameters already holds them.
        coreParameters.videoBitrate = config.getBitRate();
    }

    /**
     * Hands an encoder's tag to the sender.
     */
    public void feed(RESFlvData flvData, int type) {
        // Reads the field once so the null check and the call use the same sender; tags arriving
        // while there is no sender are dropped.
        RESRtmpSender sender = rtmpSender;
        if (sender != null) {
            sender.feed(flvData, type);
        }
    }

    public void setConnectionListener(RESConnectionListener listener) {
        // With no sender yet, the listener is discarded and must be set again later.
        if (rtmpSender != null) {
            rtmpSender.setConnectionListener(listener);
        }
    }

    public void setHardVideoFilter(BaseHardVideoFilter filter) {
        if (videoClient != null) {
            videoClient.setHardVideoFilter(filter);
        }
    }

    public void setSoftVideoFilter(BaseSoftVideoFilter filter) {
        if (videoClient != null) {
            videoClient.setSoftVideoFilter(filter);
        }
    }

    /**
     * A call that reaches the video client holds its filter lock on return; call
     * releaseHardVideoFilter on the same thread afterwards.
     */
    public BaseHardVideoFilter acquireHardVideoFilter() {
        return videoClient == null ? null : videoClient.acquireHardVideoFilter();
    }

    public void releaseHardVideoFilter() {
        if (videoClient != null) {
            videoClient.releaseHardVideoFilter();
        }
    }

    public BaseSoftVideoFilter acquireSoftVideoFilter() {
        return videoClient == null ? null : videoClient.acquireSoftVideoFilter();
    }

    public void releaseSoftVideoFilter() {
        if (videoClient != null) {
            videoClient.releaseSoftVideoFilter();
        }
    }

    public void setSoftAudioFilter(BaseSoftAudioFilter filter) {
        if (audioClient != null) {
            audioClient.setSoftAudioFilter(filter);
        }
    }

    /**
     * Pair with releaseSoftAudioFilter on the same thread, since the audio core keeps its filter
     * lock held in between.
     */
    public BaseSoftAudioFilter acquireSoftAudioFilter() {
        return audioClient == null ? null : audioClient.acquireSoftAudioFilter();
    }

    public void releaseSoftAudioFilter() {
        if (audioClient != null) {
            audioClient.releaseSoftAudioFilter();
        }
    }

    /**
     * This and the following camera, preview and config calls dereference videoClient directly.
     */
    public void setZoomByPercent(float percent) {
        videoClient.setZoomByPercent(percent);
    }

    public boolean swapCamera() {
        return videoClient.swapCamera();
    }

    public boolean openCamera() {
        return videoClient.openCamera();
    }

    public boolean releaseCamera() {
        return videoClient.releaseCamera();
    }

    public int getCurrentCameraIndex() {
        return videoClient.getCurrentCameraIndex();
    }

    /**
     * Built fresh from coreParameters on each call, e.g. 1280 by 720 after a config with that
     * target size.
     */
    public Size getVideoSize() {
        return new Size(coreParameters.videoWidth, coreParameters.videoHeight);
    }

    public float getSendFrameRate() {
        // 0 while no sender exists.
        return rtmpSender == null ? 0 : rtmpSender.getSendFrameRate();
    }

    public boolean resetVideoConfig(VideoConfig videoConfig) {
        return videoClient.resetVideoConfig(videoConfig);
    }

    public void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        videoClient.startPreview(surfaceTexture, width, height);
    }

    public void stopPreview(boolean releaseTexture) {
        videoClient.stopPreview(releaseTexture);
    }

    public void updatePreview(int width, int height) {
        videoClient.updatePreview(width, height);
    }

    public void destroy() {
        // Sender first, then audio, then video; each absent part is skipped.
        synchronized (lock) {
            if (rtmpSender != null) {
                rtmpSender.destroy();
            }
            if (audioClient != null) {
                audioClient.destroy();
            }
            if (videoClient != null) {
                videoClient.destroy();
            }
        }
    }
}
