package com.zalrerex.sdk.presenter.playback;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.OnPlayerLoadStateChangeListener;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;

import java.util.List;

/**
 * 回放视频：plays the album's items in the video container, one after the other. A video that
 * fails to open or breaks off goes to the retry policy, which moves on to the item's next address
 * through loadNextUrl. While it plays, its time reaches PlaybackDataManage.
 */
public class PlaybackVideoViewPresenterImpl extends VideoViewPresenterImpl implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    private static final long TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPlayerLoadStateChangeListener loadStateListener;
    private int urlIndex;
    private int state = STATE_STOPPED;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            PlaybackDataManage.getInstance().onTime(getCurrentTime());
            handler.postDelayed(this, TICK_MS);
        }
    };

    public PlaybackVideoViewPresenterImpl(ViewGroup container) {
        super(container);
    }

    public void setOnPlayerLoadStateChangeListener(OnPlayerLoadStateChangeListener listener) {
        loadStateListener = listener;
    }

    /**
     * Plays the album's item from its first address.
     */
    public void playAlbum(int index) {
        PlaybackDataManage.getInstance().select(index);
        urlIndex = 0;
        playUrl();
    }

    /**
     * Plays the item's next address, after the one that failed.
     */
    public void loadNextUrl() {
        urlIndex++;
        playUrl();
    }

    private void playUrl() {
        List<String> urls = PlaybackInfo.getInstance().getVideoInfoList();
        play(urls.get(urlIndex % urls.size()));
        if (player != null) {
            player.setOnCompletionListener(this);
            player.setOnInfoListener(this);
        }
    }

    public void replay() {
        playAlbum(PlaybackInfo.getInstance().getCurrentAlbumIndex());
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            player.pause();
            state = STATE_PAUSED;
        }
    }

    public void resume() {
        if (state == STATE_PAUSED) {
            player.start();
            state = STATE_PLAYING;
        }
    }

    @Override
    public void stop() {
        super.stop();
        state = STATE_STOPPED;
        handler.removeCallbacks(tick);
    }

    /**
     * @param time milliseconds from the item's start
     */
    public void seekTo(int time) {
        if (state != STATE_STOPPED) {
            player.seekTo(time);
            PlaybackDataManage.getInstance().onTime(time);
        }
    }

    public void setSpeed(float speed) {
        if (state != STATE_STOPPED) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    /**
     * Milliseconds from the item's start.
     */
    public long getCurrentTime() {
        return state == STATE_STOPPED ? 0 : player.getCurrentPosition();
    }

    /**
     * STATE_STOPPED, STATE_PLAYING or STATE_PAUSED.
     */
    public int getState() {
        return state;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        super.onPrepared(mp);
        state = STATE_PLAYING;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * The item has played to its end: the album's next item plays, if there is one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        PlaybackDataManage.getInstance().onTime(mp.getCurrentPosition());
        int next = PlaybackInfo.getInstance().getCurrentAlbumIndex() + 1;
        if (next < PlaybackDataManage.getInstance().getAlbumList().size()) {
            playAlbum(next);
        } else {
            state = STATE_STOPPED;
            handler.removeCallbacks(tick);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (loadStateListener != null) {
            loadStateListener.onPlayerLoadStateChange(what);
        }
        return false;
    }
}
