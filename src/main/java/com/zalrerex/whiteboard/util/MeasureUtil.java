/*
 * Tests whether a point lies inside a rectangle, edges included; a null point or null rect gives
 * false.
 */
package com.zalrerex.whiteboard.util;

import android.graphics.PointF;
import android.graphics.RectF;

public class MeasureUtil {

    public static boolean isIncludeInRect(PointF point, RectF rect) {
        return point != null && rect != null && point.x >= rect.left && point.x <= rect.right
                && point.y >= rect.top && point.y <= rect.bottom;
    }
}
