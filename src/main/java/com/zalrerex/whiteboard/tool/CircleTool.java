/*
 * Draws a hollow circle by dragging its bounding box. On each move, the start point and the
 * clamped pointer are sorted into left/top/right/bottom, and the scaled box is pushed to the
 * CCircle. On release, the two scaled corners from the last move become the circle's point list. A
 * gesture that never leaves the touch-slop square adds nothing to the container.
 */
package com.zalrerex.whiteboard.tool;

import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.zalrerex.whiteboard.drawable.CCircle;
import com.zalrerex.whiteboard.drawable.CDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 空心圆形绘制工具
 *
 */

public final class CircleTool extends DrawTool {

    private CCircle circle;

    // 记录圆形的左上和右下坐标，供top,left,bottom和right比较
    private float left;
    private float top;
    private float right;
    private float bottom;

    public CircleTool(Paint paint) {
        super(paint);
    }

    @Override
    protected final void finishDrawing() {
        // The corners come from the last ACTION_MOVE, not from the release position. For example,
        // start (300,200) and last move (100,50) give left 100, top 50, right 300, bottom 200;
        // with scaleRatio 2 they are stored as (50,25) and (150,100).
        points.add(new PointF(toScaledValue(left), toScaledValue(top)));
        points.add(new PointF(toScaledValue(right), toScaledValue(bottom)));
        circle.setPointList(points);
        // The reference is dropped once the point list is set, and the next ACTION_DOWN creates a
        // new circle.
        circle = null;
    }

    @Override
    protected final void startDrawing(MotionEvent touchEvent) {
        circle = new CCircle();
        circle.setIsClear(true);
        initDrawable(circle, touchEvent); //设置其它属性
        // Unlike the line and arrow tools, no point is recorded here; both corners are added in
        // finishDrawing.
        points = new ArrayList<>();

    }

    @Override
    public final boolean handleTouchEvent(List<CDrawable> container, MotionEvent touchEvent) {
        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startDrawing(touchEvent);
                drawing = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                // The raw release coordinates are used only for the tap test and are not clamped.
                currentX = touchEvent.getX();
                currentY = touchEvent.getY();
                if (isNear(startX, startY, currentX, currentY)) {
                    drawing = false;
                    break;
                }
                drawing = true;
                finishDrawing();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (isNear(startX, startY, touchEvent.getX(), touchEvent.getY())) {
                    drawing = false;
                    break;
                }
                drawing = true;
                addDrawable(container, circle);

                clampPoint(touchEvent);
                // 设置为圆对角线上的点
                left = startX > currentX ? currentX : startX;
                right = startX > currentX ? startX : currentX;
                top = startY > currentY ? currentY : startY;
                bottom = startY > currentY ? startY : currentY;
                // Each edge is divided by scaleRatio and rounded half-up by toScaledValue before
                // it reaches the circle.
                circle.setRectangleCoords(toScaledValue(left), toScaledValue(top),
                        toScaledValue(right), toScaledValue(bottom));
                break;
            }

            // Cancel leaves drawing at whatever the previous event set.
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return drawing;
    }

    @Override
    protected final String getTypeCode() {
        return "c";
    }
}
