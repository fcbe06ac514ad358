package com.zalrerex.livestreaming.filter.softvideofilter;

/**
 * A filter on NV21 camera frames before the video encoder. onFrame returns true when it wrote its
 * result into the target buffer.
 */
public class BaseSoftVideoFilter {
    protected int SIZE_WIDTH;
    protected int SIZE_HEIGHT;

    public void onInit(int width, int height) {
        SIZE_WIDTH = width;
        SIZE_HEIGHT = height;
    }

    public boolean onFrame(byte[] orignBuff, byte[] targetBuff, long presentationTimeMs, int sequenceNum) {
        return false;
    }

    public void onDestroy() {
    }
}
