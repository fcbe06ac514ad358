/*
 * Keeps a rectangle as two opposite corners and draws the box they span.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * 矩形：左上与右下两点
 */
public class CRectangle extends CDrawable {

    @Override
    public int getDrawType() {
        return 2;
    }

    /**
     * Corners are stored as given. Drawing goes through getBounds, which orders them, so a drag up
     * or left still draws: (5,5) and (1,2) give left 1, top 2, right 5, bottom 5.
     */
    public void setRectangleCoords(float left, float top, float right, float bottom) {
        ArrayList<PointF> points = new ArrayList<>();
        points.add(new PointF(left, top));
        points.add(new PointF(right, bottom));
        pointList = points;
    }

    @Override
    protected void onDraw(Canvas canvas, Paint paint) {
        // Nothing is drawn until both corners exist.
        if (pointList.size() < 2) return;
        canvas.drawRect(getBounds(), paint);
    }
}
