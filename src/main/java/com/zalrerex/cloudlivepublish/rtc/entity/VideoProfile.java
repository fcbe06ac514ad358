package com.zalrerex.cloudlivepublish.rtc.entity;

import com.google.gson.Gson;

/**
 * The RTC video profile of a room: frame size (aspectRatio), frame rate and bitrate in kbps.
 */
public class VideoProfile {
    private AspectRatio aspectRatio;
    private int fps;
    private int kbps;

    /**
     * null for an empty text.
     */
    public static VideoProfile parseData(String str) {
        return new Gson().fromJson(str, VideoProfile.class);
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public int getFps() {
        return fps;
    }

    public int getKbps() {
        return kbps;
    }

    public static class AspectRatio {
        private int w;
        private int h;

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }
    }
}
