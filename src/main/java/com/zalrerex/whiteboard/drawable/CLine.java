/*
 * Keeps a straight line as a start point and an end point, and draws it only once both exist.
 * moveTo starts a new line and each lineTo moves the end point, so a drag updates one line instead
 * of adding points.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * 直线：起点与终点
 */
public class CLine extends CDrawable {

    @Override
    public int getDrawType() {
        return 1;
    }

    public void moveTo(float x, float y) {
        pointList = new ArrayList<>();
        pointList.add(new PointF(x, y));
    }

    public void lineTo(float x, float y) {
        // Only index 1 is ever replaced. On an empty list, lineTo supplies the start point
        // instead.
        if (pointList.size() > 1) {
            pointList.set(1, new PointF(x, y));
        } else {
            pointList.add(new PointF(x, y));
        }
    }

    /**
     * After reset nothing is drawn until two points exist again.
     */
    public void reset() {
        pointList = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas, Paint paint) {
        if (pointList.size() < 2) return;
        PointF start = pointList.get(0);
        PointF end = pointList.get(1);
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
    }
}
