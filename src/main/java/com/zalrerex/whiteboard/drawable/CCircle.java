/*
 * Draws an ellipse inside the rectangle spanned by its two points, and stores those points the way
 * the rectangle does.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 圆/椭圆：外接矩形的两点
 */
public class CCircle extends CRectangle {

    @Override
    public int getDrawType() {
        return 3;
    }

    @Override
    protected void onDraw(Canvas canvas, Paint paint) {
        // Nothing is drawn until both corners exist.
        if (pointList.size() < 2) return;
        canvas.drawOval(getBounds(), paint);
    }
}
