/*
 * Builds an arrow from one drag gesture. ACTION_DOWN creates a fresh CArrow and records the scaled
 * start point. ACTION_MOVE puts the arrow into the shared container once the finger leaves the
 * touch-slop square, then extends it to the clamped pointer. ACTION_UP appends the clamped end
 * point and hands the point list to the arrow. The inherited drawing flag is returned, so the
 * caller learns whether the event produced a visible stroke.
 */
package com.zalrerex.whiteboard.tool;

import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.zalrerex.whiteboard.drawable.CArrow;
import com.zalrerex.whiteboard.drawable.CDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 箭头绘制工具
 *
 */

public final class ArrowTool extends DrawTool {

    private CArrow arrow;

    public ArrowTool(Paint paint) {
        super(paint);
    }

    @Override
    protected final void finishDrawing() {
        // currentX/currentY were clamped by the clampPoint call in ACTION_UP just before this
        // method runs, so the end point lies inside the view before it is scaled.
        PointF p = new PointF(toScaledValue(currentX), toScaledValue(currentY));
        points.add(p);
        arrow.setPointList(points);
    }

    @Override
    protected final void startDrawing(MotionEvent touchEvent) {
        arrow = new CArrow();
        arrow.setIsClear(true);
        initDrawable(arrow, touchEvent); //设置其它属性
        arrow.moveTo(toScaledValue(startX), toScaledValue(startY));
        // The list starts with the scaled start point, and finishDrawing adds the end point, so a
        // finished arrow holds two points.
        points = new ArrayList<>();
        points.add(new PointF(toScaledValue(startX), toScaledValue(startY)));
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
                clampPoint(touchEvent);
                // A release within touchSlop of the start on both axes counts as a tap, so no
                // point list is set on the arrow.
                if (isNear(startX, startY, currentX, currentY)) {
                    drawing = false;
                    break;
                }
                drawing = true;
                finishDrawing();
                arrow = null;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (isNear(startX, startY, touchEvent.getX(), touchEvent.getY())) {
                    drawing = false;
                    break;
                }
                // addDrawable skips an arrow already in the container, so calling it on every move
                // inserts the arrow only once.
                addDrawable(container, arrow);
                clampPoint(touchEvent);
                arrow.lineTo(toScaledValue(currentX), toScaledValue(currentY));
                drawing = true;
                break;
            }

            // Cancel returns false at once and leaves the arrow and the drawing flag untouched.
            case MotionEvent.ACTION_CANCEL:
                return false;
        }

        return drawing;
    }

    @Override
    protected final String getTypeCode() {
        return "a";
    }
}
