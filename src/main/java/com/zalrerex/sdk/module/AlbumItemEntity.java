package com.zalrerex.sdk.module;

import java.util.List;

/**
 * 专辑中的一项: one recorded live of the playback.
 */
public class AlbumItemEntity {
    public String liveId;
    public String title;
    /**
     * Seconds since the epoch when the live started; the recorded messages' times count from it.
     */
    public long startTime;
    /**
     * Milliseconds.
     */
    public long duration;
    /**
     * The addresses of the video, tried in turn.
     */
    public List<String> videoUrls;
}
