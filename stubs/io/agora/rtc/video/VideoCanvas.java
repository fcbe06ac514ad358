package io.agora.rtc.video;

import android.view.SurfaceView;

/**
 * Stand-in for the RTC engine's render target (the RTC engine cannot be had): the view that shows
 * the user uid's video.
 */
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public SurfaceView view;
    public int renderMode;
    public int uid;

    public VideoCanvas(SurfaceView view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
