/*
 * Draws a straight line from the press point to the release point. Each move rebuilds the CLine
 * from the scaled start to the clamped pointer. On release, the scaled end point is appended both
 * to the PointF list and to pointStrings, which holds flat x/y text pairs. The class and
 * startDrawing are not final, so subclasses may change how a line begins.
 */
package com.zalrerex.whiteboard.tool;

import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CLine;

import java.util.ArrayList;
import java.util.List;

/**
 * 直线绘制工具
 *
 */

public class LineTool extends DrawTool {

    protected CLine line;
    //采集点数组
    protected ArrayList<String> pointStrings;

    public LineTool(Paint paint) {
        super(paint);
    }

    @Override
    protected final void finishDrawing() {
        // currentX/currentY were clamped in ACTION_UP before this call.
        PointF p = new PointF(toScaledValue(currentX), toScaledValue(currentY));
        points.add(p);
        // pointStrings mirrors points as a flat list x0, y0, x1, y1; a scaled 50 is stored as
        // "50.0".
        pointStrings.add(String.valueOf(toScaledValue(currentX)));
        pointStrings.add(String.valueOf(toScaledValue(currentY)));
        line.setPointList(points);
        line = null;
    }

    @Override
    protected void startDrawing(MotionEvent touchEvent) {
        line = new CLine();
        line.setIsClear(true);
        initDrawable(line, touchEvent); //设置其它属性
        line.moveTo(startX, startY);
        points = new ArrayList<>();
        pointStrings = new ArrayList<>();
        // The start is stored scaled, matching how the end point is stored in finishDrawing.
        PointF p = new PointF(toScaledValue(startX), toScaledValue(startY));
        points.add(p);
        pointStrings.add(String.valueOf(toScaledValue(startX)));
        pointStrings.add(String.valueOf(toScaledValue(startY)));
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
                if (isNear(startX, startY, currentX, currentY)) {
                    drawing = false;
                    break;
                }
                drawing = true;
                finishDrawing();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // While the pointer stays inside the touch-slop square, the line is neither added
                // nor redrawn.
                if (isNear(startX, startY, touchEvent.getX(), touchEvent.getY())) {
                    drawing = false;
                    break;
                }
                drawing = true;
                addDrawable(container, line);
                clampPoint(touchEvent);
                // Each move calls reset and then moveTo/lineTo from start to current, so the
                // latest pointer position sets the segment's end.
                line.reset();
                line.moveTo(toScaledValue(startX), toScaledValue(startY));
                line.lineTo(toScaledValue(currentX), toScaledValue(currentY));
                break;
            }
        }

        // With no cancel case, an ACTION_CANCEL returns the drawing value left by the previous
        // event.
        return drawing;
    }

    @Override
    protected String getTypeCode() {
        return "l";
    }
}
