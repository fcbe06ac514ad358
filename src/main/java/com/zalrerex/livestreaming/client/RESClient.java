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
 * A push client: video client (a), audio client (b), lock (c), shared parameters (d), RTMP
 * sender (e) and the collector the encoders hand their tags to (f). Subclasses prepare, start and
 * stop them.
 */
public abstract class RESClient {
    protected RESVideoClient a;
    protected RESAudioClient b;
    protected final Object c = new Object();
    protected final RESCoreParameters d = new RESCoreParameters();
    protected RESRtmpSender e;
    protected RESFlvDataCollecter f;

    public abstract boolean prepare(RESConfig resConfig);

    public abstract void startStreaming();

    public abstract void stopStreaming();

    /**
     * Takes the video size, rate, bitrate and the cameras' direction modes from the config; a
     * front camera's mode must carry the flip bit (1).
     */
    protected void a(RESConfig config) {
        if ((config.getFrontCameraDirectionMode() & 1) == 0) {
            throw new IllegalArgumentException("front camera direction mode must be flipped");
        }
        d.frontCameraDirectionMode = config.getFrontCameraDirectionMode();
        d.backCameraDirectionMode = config.getBackCameraDirectionMode();
        d.videoWidth = config.getTargetVideoSize().getWidth();
        d.videoHeight = config.getTargetVideoSize().getHeight();
        d.videoFPS = config.getVideoFPS();
        d.videoBitrate = config.getBitRate();
    }

    /**
     * Hands an encoder's tag to the sender.
     */
    public void feed(RESFlvData flvData, int type) {
        RESRtmpSender sender = e;
        if (sender != null) {
            sender.feed(flvData, type);
        }
    }

    public void setConnectionListener(RESConnectionListener listener) {
        if (e != null) {
            e.setConnectionListener(listener);
        }
    }

    public void setHardVideoFilter(BaseHardVideoFilter filter) {
        if (a != null) {
            a.setHardVideoFilter(filter);
        }
    }

    public void setSoftVideoFilter(BaseSoftVideoFilter filter) {
        if (a != null) {
            a.setSoftVideoFilter(filter);
        }
    }

    public BaseHardVideoFilter acquireHardVideoFilter() {
        return a == null ? null : a.acquireHardVideoFilter();
    }

    public void releaseHardVideoFilter() {
        if (a != null) {
            a.releaseHardVideoFilter();
        }
    }

    public BaseSoftVideoFilter acquireSoftVideoFilter() {
        return a == null ? null : a.acquireSoftVideoFilter();
    }

    public void releaseSoftVideoFilter() {
        if (a != null) {
            a.releaseSoftVideoFilter();
        }
    }

    public void setSoftAudioFilter(BaseSoftAudioFilter filter) {
        if (b != null) {
            b.setSoftAudioFilter(filter);
        }
    }

    public BaseSoftAudioFilter acquireSoftAudioFilter() {
        return b == null ? null : b.acquireSoftAudioFilter();
    }

    public void releaseSoftAudioFilter() {
        if (b != null) {
            b.releaseSoftAudioFilter();
        }
    }

    public void setZoomByPercent(float percent) {
        a.setZoomByPercent(percent);
    }

    public boolean swapCamera() {
        return a.swapCamera();
    }

    public boolean openCamera() {
        return a.openCamera();
    }

    public boolean releaseCamera() {
        return a.releaseCamera();
    }

    public int getCurrentCameraIndex() {
        return a.getCurrentCameraIndex();
    }

    public Size getVideoSize() {
        return new Size(d.videoWidth, d.videoHeight);
    }

    public float getSendFrameRate() {
        return e == null ? 0 : e.getSendFrameRate();
    }

    public boolean resetVideoConfig(VideoConfig videoConfig) {
        return a.resetVideoConfig(videoConfig);
    }

    public void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        a.startPreview(surfaceTexture, width, height);
    }

    public void stopPreview(boolean releaseTexture) {
        a.stopPreview(releaseTexture);
    }

    public void updatePreview(int width, int height) {
        a.updatePreview(width, height);
    }

    public void destroy() {
        synchronized (c) {
            if (e != null) {
                e.destroy();
            }
            if (b != null) {
                b.destroy();
            }
            if (a != null) {
                a.destroy();
            }
        }
    }
}
