package com.zalrerex.livestreaming.filter.softaudiofilter;

/**
 * A filter on 16-bit PCM chunks before the audio encoder; {@code SIZE} is the chunk size in bytes.
 * onFrame returns true when it wrote its result into the target buffer, false when it changed the
 * original in place (or not at all).
 */
public class BaseSoftAudioFilter {
    protected int SIZE;

    public void onInit(int size) {
        SIZE = size;
    }

    public boolean onFrame(byte[] orignBuff, byte[] targetBuff, long presentationTimeMs, int sequenceNum) {
        return false;
    }

    public void onDestroy() {
    }
}
