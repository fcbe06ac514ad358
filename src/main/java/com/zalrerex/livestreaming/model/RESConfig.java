/*
 * Holds the stream settings an app chooses before preparing. Most are plain fields behind
 * accessors. The bitrate is set in kilobits and kept in bits per second, and unset values keep the
 * defaults below.
 */
package com.zalrerex.livestreaming.model;

/**
 * What a stream is prepared with: filter mode (1 hard, 2 soft), push address, camera, video size,
 * bitrate, frame rate, orientation and the cameras' direction modes.
 */
public class RESConfig {
    /**
     * 2 selects soft filtering by default.
     */
    private int filterMode = 2;
    private String rtmpAddr;
    private boolean printDetailMsg;
    private int renderingMode;
    private int defaultCamera;
    private int frontCameraDirectionMode = 1;
    private int backCameraDirectionMode;
    private int orientation = 2;
    /**
     * 640 × 360 unless the app sets another size.
     */
    private Size targetVideoSize = new Size(640, 360);
    /**
     * 600 × 1024 = 614,400 bits per second.
     */
    private int bitRate = 600 * 1024;
    private int videoFPS = 15;

    public int getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public String getRtmpAddr() {
        return rtmpAddr;
    }

    public void setRtmpAddr(String rtmpAddr) {
        this.rtmpAddr = rtmpAddr;
    }

    public boolean isPrintDetailMsg() {
        return printDetailMsg;
    }

    public void setRenderingMode(int renderingMode) {
        this.renderingMode = renderingMode;
    }

    public int getDefaultCamera() {
        return defaultCamera;
    }

    public void setDefaultCamera(int defaultCamera) {
        this.defaultCamera = defaultCamera;
    }

    public int getFrontCameraDirectionMode() {
        return frontCameraDirectionMode;
    }

    public void setFrontCameraDirectionMode(int mode) {
        this.frontCameraDirectionMode = mode;
    }

    public int getBackCameraDirectionMode() {
        return backCameraDirectionMode;
    }

    public void setBackCameraDirectionMode(int mode) {
        this.backCameraDirectionMode = mode;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Size getTargetVideoSize() {
        return targetVideoSize;
    }

    public void setTargetVideoSize(Size size) {
        this.targetVideoSize = size;
    }

    public int getBitRate() {
        return bitRate;
    }

    /**
     * In kilobits per second.
     */
    public void setKBitRate(int kbps) {
        // Example: 800 stores 819,200 bits per second.
        this.bitRate = kbps * 1024;
    }

    public int getVideoFPS() {
        return videoFPS;
    }

    public void setVideoFPS(int fps) {
        this.videoFPS = fps;
    }
}
