package com.zalrerex.common.utils;

import android.content.Context;

/**
 * Conversions between scaled pixels and pixels at the context's font scale.
 */
public class DensityUtils {

    public static float sp2px(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float px2sp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
