/*
 * Draws a line dashed in proportion to its stroke width, keeping the plain line's points and
 * geometry.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * 虚线
 */
public class CDottedLine extends CLine {

    @Override
    public int getDrawType() {
        return 6;
    }

    @Override
    protected void onDraw(Canvas canvas, Paint paint) {
        // Drawing with a copy keeps the dash effect off the paint the drawable holds. Dashes and
        // gaps are equal, so stroke width 1 gives max(2, 4) = 4 units each.
        Paint dashed = new Paint(paint);
        float dash = Math.max(paint.getStrokeWidth() * 2, 4);
        dashed.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
        super.onDraw(canvas, dashed);
    }
}
