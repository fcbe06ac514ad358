/*
 * Abstract base for layout strategies that place transcoding users on the output canvas; the
 * constructor stores the canvas width and height that each subclass's updateLayout divides into
 * tiles.
 */
package com.zalrerex.cloudlivepublish.rtc.layout;

import io.agora.rtc.live.LiveTranscoding;

import java.util.ArrayList;

public abstract class BaseTranscodingLayoutStrategy implements TranscodingLayoutStrategy<ArrayList<LiveTranscoding.TranscodingUser>> {
    protected int width;
    protected int height;
    protected int type;

    @Override
    abstract public ArrayList<LiveTranscoding.TranscodingUser> updateLayout(ArrayList<LiveTranscoding.TranscodingUser> list);

    public BaseTranscodingLayoutStrategy(int width, int height) {
        this.height = height;
        this.width = width;
    }
}
