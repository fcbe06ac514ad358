/*
 * Scales each 16-bit PCM sample of a microphone frame by a gain, or zeroes it when muted, writing
 * the result back into the source buffer.
 */
package com.zalrerex.livepublish.audio;

import com.zalrerex.livestreaming.filter.softaudiofilter.BaseSoftAudioFilter;

/**
 * 麦克风采集数据增益
 */
public final class GainAudioFilter extends BaseSoftAudioFilter {
    private float gain = 1f;
    private boolean muted = false;

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final boolean isMuted() {
        return muted;
    }

    @Override
    public final boolean onFrame(byte[] orignBuff, byte[] targetBuff, long presentationTimeMs, int sequenceNum) {
        short sh;
        for (int i = 0, len = SIZE; i < len; i += 2) {
            // Samples are little-endian, low byte at i and high byte at i+1; for example 0x34,
            // 0x12 gives 0x1234. The & 0xFF stops the low byte's sign from spreading.
            sh = (short) ((short) (orignBuff[i + 1] << 8) | (short) (orignBuff[i] & 0xFF));
            if (muted) {
                sh = 0;
            } else {
                // The compound assignment multiplies by the float and narrows back to short; with
                // gain 1 the sample is unchanged.
                sh *= gain;
            }
            orignBuff[i + 1] = (byte) (sh >> 8);
            orignBuff[i] = (byte) (sh);
        }
        return false;
    }
}
