/*
 * Manages one camera at a time by index: prepare picks the configured camera, creates the video
 * core and opens the camera, and every open registers this object as the preview callback so each
 * NV21 frame goes to the core. The preview texture is kept separately, so reopening after
 * swapCamera or resetVideoConfig restarts the preview on it and reapplies the stored zoom.
 * Streaming starts and stops only the core; the hard filter has its own lock, held by callers
 * between acquire and release.
 */
package com.zalrerex.livestreaming.client;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.zalrerex.livestreaming.core.RESVideoCore;
import com.zalrerex.livestreaming.filter.hardvideofilter.BaseHardVideoFilter;
import com.zalrerex.livestreaming.filter.softvideofilter.BaseSoftVideoFilter;
import com.zalrerex.livestreaming.model.RESConfig;
import com.zalrerex.livestreaming.model.RESCoreParameters;
import com.zalrerex.livestreaming.model.VideoConfig;
import com.zalrerex.livestreaming.rtmp.RESFlvDataCollecter;
import com.zalrerex.livestreaming.tools.LogTools;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The camera side: opens the camera at the stream's size in NV21, shows its preview on the given
 * texture and hands each frame to the video core while streaming.
 */
public class RESVideoClient implements Camera.PreviewCallback {
    protected final RESCoreParameters params;
    protected Camera camera;
    /**
     * Zoom as a fraction from 0 to 1 of the camera's maximum; kept across reopens.
     */
    protected float zoom;
    private int cameraIndex;
    private SurfaceTexture previewTexture;
    private RESVideoCore core;
    private BaseHardVideoFilter hardFilter;
    private final ReentrantLock hardFilterLock = new ReentrantLock();

    public RESVideoClient(RESCoreParameters params) {
        this.params = params;
    }

    public boolean prepare(RESConfig config) {
        cameraIndex = config.getDefaultCamera();
        core = new RESVideoCore(params);
        return openCamera();
    }

    public synchronized boolean openCamera() {
        if (camera != null) {
            return true;
        }
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(params.videoWidth, params.videoHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewFrameRate(params.videoFPS);
            camera.setParameters(parameters);
            camera.setPreviewCallback(this);
            // A texture stored by an earlier startPreview lets a reopened camera resume preview at
            // once.
            if (previewTexture != null) {
                camera.setPreviewTexture(previewTexture);
                camera.startPreview();
            }
            applyZoom();
            return true;
        } catch (Exception e) {
            LogTools.e("openCamera:" + e);
            // On any failure the camera reference is cleared and false returned.
            camera = null;
            return false;
        }
    }

    public synchronized boolean releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no more frames reach the core from this camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        return true;
    }

    public synchronized boolean swapCamera() {
        int count = Camera.getNumberOfCameras();
        // With one camera or none, the current camera stays open and false is returned.
        if (count < 2) {
            return false;
        }
        releaseCamera();
        // Indices cycle: with two cameras 0 becomes 1 and 1 becomes 0; with three, 2 wraps to 0.
        cameraIndex = (cameraIndex + 1) % count;
        return openCamera();
    }

    public int getCurrentCameraIndex() {
        return cameraIndex;
    }

    public synchronized void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        // Stored even without an open camera, so the next openCamera picks it up; a failure to
        // attach the texture is only logged and preview still starts.
        previewTexture = surfaceTexture;
        if (camera != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (Exception e) {
                LogTools.e("startPreview:" + e);
            }
            camera.startPreview();
        }
    }

    public synchronized void stopPreview(boolean releaseTexture) {
        if (camera != null) {
            camera.stopPreview();
        }
        // Keeping the texture lets a later openCamera restart preview on it.
        if (releaseTexture) {
            previewTexture = null;
        }
    }

    /**
     * The camera keeps the stream's size; the view scales the preview to its own.
     */
    public void updatePreview(int width, int height) {
    }

    public void startStreaming(RESFlvDataCollecter collecter) {
        core.start(collecter);
    }

    public void stopStreaming() {
        core.stop();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Called for each preview frame with its NV21 bytes.
        core.queueFrame(data);
    }

    public synchronized void setZoomByPercent(float percent) {
        // Clamped to 0..1: 1.5 gives 1, -0.2 gives 0.
        zoom = Math.max(0f, Math.min(1f, percent));
        applyZoom();
    }

    private void applyZoom() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // The fraction is scaled and truncated: 0.55 of a maximum of 30 gives 16.
                parameters.setZoom((int) (zoom * parameters.getMaxZoom()));
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * A new size, frame rate or bitrate: the camera reopens at the new size; a running encoder
     * takes it on its next start.
     */
    public synchronized boolean resetVideoConfig(VideoConfig videoConfig) {
        params.videoWidth = videoConfig.getSize().getWidth();
        params.videoHeight = videoConfig.getSize().getHeight();
        params.videoFPS = videoConfig.getFps();
        // Multiplied by 1024 before storage: 800 becomes 819200.
        params.videoBitrate = videoConfig.getBitrate() * 1024;
        // A closed camera just keeps the new values for its next open.
        if (camera != null) {
            releaseCamera();
            return openCamera();
        }
        return true;
    }

    public void setSoftVideoFilter(BaseSoftVideoFilter filter) {
        core.setSoftFilter(filter);
    }

    public BaseSoftVideoFilter acquireSoftVideoFilter() {
        return core.acquireSoftFilter();
    }

    public void releaseSoftVideoFilter() {
        core.releaseSoftFilter();
    }

    public void setHardVideoFilter(BaseHardVideoFilter filter) {
        hardFilterLock.lock();
        try {
            // The old filter is destroyed and the new one initialised at the current video size
            // while the lock is held, so no holder of acquireHardVideoFilter sees a half-swapped
            // filter.
            if (hardFilter != null) {
                hardFilter.onDestroy();
            }
            hardFilter = filter;
            if (filter != null) {
                filter.onInit(params.videoWidth, params.videoHeight);
            }
        } finally {
            hardFilterLock.unlock();
        }
    }

    public BaseHardVideoFilter acquireHardVideoFilter() {
        // Returns with the lock held, even when the filter is null; only releaseHardVideoFilter on
        // the same thread frees it.
        hardFilterLock.lock();
        return hardFilter;
    }

    public void releaseHardVideoFilter() {
        hardFilterLock.unlock();
    }

    public void destroy() {
        // Needs prepare to have run, since the core is created there.
        core.stop();
        releaseCamera();
    }
}
