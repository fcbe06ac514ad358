/*
 * Adds a SurfaceView that fills the container, and plays each URL in a fresh MediaPlayer drawn on
 * it, starting playback once preparation finishes. The surface holder is tracked through the
 * SurfaceHolder callbacks, so a player built before or after the surface appears gets its display.
 * Failures while opening or playing ask the optional retry policy for a retry; stop cancels
 * pending retries and releases the player.
 */
package com.zalrerex.sdk.presenter;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalrerex.sdk.retry.RetryPolicy;

/**
 * 直播视频：plays the live stream in a surface in the video container. A stream that fails to
 * open or breaks off goes to the retry policy, which comes back with a new URL through
 * reloadNgbIpUrl.
 */
public class VideoViewPresenterImpl implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback {
    protected MediaPlayer player;
    private RetryPolicy retryPolicy;
    /**
     * The surface's holder while the surface exists.
     */
    private SurfaceHolder surface;

    public VideoViewPresenterImpl(ViewGroup container) {
        SurfaceView surfaceView = new SurfaceView(container.getContext());
        surfaceView.getHolder().addCallback(this);
        container.addView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public void play(String url) {
        // Releases the previous player and cancels pending retries before the new player is built,
        // so only one player exists at a time.
        stop();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            // surface may still be null here; surfaceCreated attaches the display later.
            player.setDisplay(surface);
            player.prepareAsync();
        } catch (Exception e) {
            retry();
        }
    }

    public void reloadNgbIpUrl(String url) {
        play(url);
    }

    public void stop() {
        if (retryPolicy != null) {
            retryPolicy.cancel();
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void retry() {
        if (retryPolicy != null && retryPolicy.canRetry()) {
            retryPolicy.retry();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        retry();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (player != null) {
            // Detaches the display so the player does not keep drawing to a destroyed surface.
            player.setDisplay(null);
        }
    }
}
