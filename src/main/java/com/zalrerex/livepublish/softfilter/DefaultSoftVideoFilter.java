package com.zalrerex.livepublish.softfilter;

import com.zalrerex.livestreaming.filter.softvideofilter.BaseSoftVideoFilter;

/**
 * The soft mode's skin filter: smooths the frame's luma plane with a 3x3 box blur; the chroma
 * plane is copied as it is.
 */
public class DefaultSoftVideoFilter extends BaseSoftVideoFilter {
    @Override
    public boolean onFrame(byte[] orignBuff, byte[] targetBuff, long presentationTimeMs, int sequenceNum) {
        int w = SIZE_WIDTH;
        int h = SIZE_HEIGHT;
        System.arraycopy(orignBuff, 0, targetBuff, 0, orignBuff.length);
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int sum = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        sum += orignBuff[(y + dy) * w + x + dx] & 0xFF;
                    }
                }
                targetBuff[y * w + x] = (byte) (sum / 9);
            }
        }
        return true;
    }
}
