/*
 * Callbacks for video start and stop in each mode, mode switches, and the camera showing or
 * hiding.
 */
package com.zalrerex.sdk.event;

/**
 * 视频变化监听, modes are VideoModeType values.
 */
public interface OnVideoChangeListener {
    void onVideoStart(int mode);

    void onVideoStop(int mode);

    void onVideoModeChanging(int oldMode, int newMode);

    void onVideoModeChanged();

    void onCameraShow();

    void onCameraHide();
}
