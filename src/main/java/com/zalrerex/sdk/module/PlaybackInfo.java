/*
 * Holds, in one shared instance, the details of the album item that now plays. update copies them
 * in from an AlbumItemEntity along with the item's index and the album flag, and the getters read
 * them back.
 */
package com.zalrerex.sdk.module;

import java.util.List;

/**
 * 回放信息: the album item that plays.
 */
public class PlaybackInfo {
    private static final PlaybackInfo instance = new PlaybackInfo();
    private String liveId;
    private String title;
    private long durationLong;
    private boolean album;
    private int currentAlbumIndex;
    private List<String> videoInfoList;

    public static PlaybackInfo getInstance() {
        return instance;
    }

    /**
     * @param album whether the playback has more than one item
     */
    public void update(AlbumItemEntity item, int index, boolean album) {
        liveId = item.liveId;
        title = item.title;
        durationLong = item.duration;
        // The item's own list is kept by reference, so later changes to that list show up here.
        videoInfoList = item.videoUrls;
        currentAlbumIndex = index;
        this.album = album;
    }

    public String getLiveId() {
        return liveId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Milliseconds.
     */
    public long getDurationLong() {
        return durationLong;
    }

    public boolean isAlbum() {
        return album;
    }

    public int getCurrentAlbumIndex() {
        return currentAlbumIndex;
    }

    /**
     * The addresses of the item's video.
     */
    public List<String> getVideoInfoList() {
        return videoInfoList;
    }
}
