package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.event.Callback;

/**
 * 讲台上的音视频: leaving the stage, the user's camera and microphone, the others' volume.
 */
public interface MultiMediable<E> {
    void down(Callback<E> callback);

    void openVideo(Callback<E> callback);

    void closeVideo(Callback<E> callback);

    void openAudio(Callback<E> callback);

    void closeAudio(Callback<E> callback);

    void adjustPlaybackSignalVolume(int volume);
}
