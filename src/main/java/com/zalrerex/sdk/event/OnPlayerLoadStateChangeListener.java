package com.zalrerex.sdk.event;

public interface OnPlayerLoadStateChangeListener {
    /**
     * @param loadState the player's info code, MediaPlayer.MEDIA_INFO_BUFFERING_START (701) or _END (702) among them
     */
    void onPlayerLoadStateChange(int loadState);
}
