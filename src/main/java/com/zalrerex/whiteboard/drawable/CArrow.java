/*
 * Draws a straight line with an arrowhead at its end point, reusing the line's two points,
 * encoding and drag behaviour.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * 箭头：从起点指向终点
 */
public class CArrow extends CLine {

    @Override
    public int getDrawType() {
        return 4;
    }

    @Override
    protected void onDraw(Canvas canvas, Paint paint) {
        super.onDraw(canvas, paint);
        if (pointList.size() < 2) return;
        PointF start = pointList.get(0);
        PointF end = pointList.get(1);
        // The barbs follow the line's direction from start to end, each turned 30 degrees to one
        // side and pointing back from the end. For example, stroke width 2 gives barbs max(10, 6)
        // = 10 page units long.
        double angle = Math.atan2(end.y - start.y, end.x - start.x);
        float length = Math.max(10, paint.getStrokeWidth() * 3);
        for (double side : new double[]{Math.PI / 6, -Math.PI / 6}) {
            canvas.drawLine(end.x, end.y, (float) (end.x - length * Math.cos(angle + side)),
                    (float) (end.y - length * Math.sin(angle + side)), paint);
        }
    }
}
