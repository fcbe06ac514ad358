/*
 * Holds a camera and starts or stops its preview, doing nothing while no camera is set; release
 * drops both references without stopping or releasing the camera.
 */
package com.zalrerex.livepublish.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.TextureView;

/**
 * Starts and stops the preview of the camera in use on the publisher's view.
 */
public class CameraPreviewHelper {
    private TextureView view;
    private Camera camera;

    public CameraPreviewHelper(Context context, boolean flip, TextureView view, Camera camera) {
        this.view = view;
        this.camera = camera;
    }

    /**
     * Swaps the camera that later start and stop calls act on.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void release() {
        camera = null;
        view = null;
    }
}
