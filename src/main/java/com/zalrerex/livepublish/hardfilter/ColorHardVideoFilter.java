package com.zalrerex.livepublish.hardfilter;

import com.zalrerex.livestreaming.filter.hardvideofilter.BaseHardVideoFilter;

/**
 * The colour filter of the hard (GPU) mode; its drawing is the device's part.
 */
public class ColorHardVideoFilter extends BaseHardVideoFilter {
}
