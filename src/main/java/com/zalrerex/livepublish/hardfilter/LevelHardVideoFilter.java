package com.zalrerex.livepublish.hardfilter;

import com.zalrerex.livestreaming.filter.hardvideofilter.BaseHardVideoFilter;

/**
 * The level (brightness) filter of the hard (GPU) mode at a given level; its drawing is the
 * device's part.
 */
public class LevelHardVideoFilter extends BaseHardVideoFilter {
    private final float level;

    public LevelHardVideoFilter(float level) {
        this.level = level;
    }
}
