package com.zalrerex.livestreaming.filter.hardvideofilter;

/**
 * A filter drawn by the GPU on the camera's texture (the hard filter mode). The GL drawing is the
 * device's part; the pipeline only holds the chosen filter.
 */
public class BaseHardVideoFilter {
    protected int SIZE_WIDTH;
    protected int SIZE_HEIGHT;

    public void onInit(int width, int height) {
        SIZE_WIDTH = width;
        SIZE_HEIGHT = height;
    }

    public void onDestroy() {
    }
}
