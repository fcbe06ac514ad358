package com.uzmap.pkg.uzkit;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.ViewGroup;

/** Stand-in for the host's utility class (the hybrid-app engine cannot be had). */
public class UZUtility {

    /** dp to pixels at the screen density; negative values (layout sentinels) pass unchanged. */
    public static int dipToPix(int dip) {
        if (dip < 0) {
            return dip;
        }
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A CSS length such as "120" or "120px"; "auto" (or nothing) fills the parent. */
    public static int parseCssPixel(String css) {
        if (css == null || css.trim().isEmpty() || "auto".equalsIgnoreCase(css.trim())) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        String number = css.trim().toLowerCase();
        if (number.endsWith("px")) {
            number = number.substring(0, number.length() - 2).trim();
        }
        return Math.round(Float.parseFloat(number));
    }

    /** "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)" or "rgba(r,g,b,a)" with a in 0..1. */
    public static int parseCssColor(String css) {
        String c = css.trim().toLowerCase();
        if (c.startsWith("#") && c.length() == 4) {
            return Color.rgb(Integer.parseInt(c.substring(1, 2), 16) * 17,
                    Integer.parseInt(c.substring(2, 3), 16) * 17,
                    Integer.parseInt(c.substring(3, 4), 16) * 17);
        }
        if (c.startsWith("#")) {
            return Color.parseColor(c);
        }
        String[] parts = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
        int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
        return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }
}
