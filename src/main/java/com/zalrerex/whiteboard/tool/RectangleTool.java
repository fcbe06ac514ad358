/*
 * Draws an axis-aligned rectangle by dragging between two corners. Each move sorts the start point
 * and the clamped pointer into left/top/right/bottom and pushes the scaled box to the CRectangle.
 * On release, the scaled top-left and bottom-right from the last move become the rectangle's point
 * list. No cancel case exists, so ACTION_CANCEL returns the previous drawing value.
 */
package com.zalrerex.whiteboard.tool;

import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CRectangle;

import java.util.ArrayList;
import java.util.List;

public class RectangleTool extends DrawTool {

    private CRectangle rectangle;

    // 记录矩形的左上和右下坐标，供top,left,bottom和right比较
    private float left;
    private float top;
    private float right;
    private float bottom;

    /**
     * Set in ACTION_UP from the last move's bounds, already scaled, just before finishDrawing
     * reads them.
     */
    private PointF topLeft;
    private PointF bottomRight;

    public RectangleTool(Paint paint) {
        super(paint);
    }

    @Override
    protected void finishDrawing() {
        // The finished rectangle holds two points: top-left, then bottom-right.
        points.add(topLeft);
        points.add(bottomRight);
        rectangle.setPointList(points);
        rectangle = null;
    }

    @Override
    protected final void startDrawing(MotionEvent touchEvent) {
        points = new ArrayList<>();
        rectangle = new CRectangle();
        rectangle.setIsClear(true);
        initDrawable(rectangle, touchEvent);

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
                // The tap test uses currentX/currentY as left by the most recent clampPoint call,
                // not the release coordinates.
                if (isNear(startX, startY, currentX, currentY)) {
                    drawing = false;
                    break;
                }
                drawing = true;
                topLeft = new PointF(toScaledValue(left), toScaledValue(top));
                bottomRight = new PointF(toScaledValue(right), toScaledValue(bottom));
                finishDrawing();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (isNear(startX, startY, touchEvent.getX(), touchEvent.getY())) {
                    drawing = false;
                    break;
                }
                drawing = true;
                addDrawable(container, rectangle);
                clampPoint(touchEvent);
                // Min and max per axis normalise drags in any direction: start (300,40) and
                // current (120,200) give left 120, right 300, top 40, bottom 200.
                left = Math.min(startX, currentX);
                right = Math.max(startX, currentX);
                top = Math.min(startY, currentY);
                bottom = Math.max(startY, currentY);
                // The coordinates are scaled and rounded before being sent, so the rectangle
                // stores canvas units rather than view pixels.
                rectangle.setRectangleCoords(toScaledValue(left), toScaledValue(top),
                        toScaledValue(right), toScaledValue(bottom));
                break;
            }
        }

        return drawing;
    }

    @Override
    protected final String getTypeCode() {
        return "r";
    }
}
