/*
 * Freehand drawing tool. Each move adds a quadratic curve whose control point is the previous
 * sample and whose end is the midpoint to the new sample, which smooths the stroke. Once the
 * pointer leaves the canvas, a line goes to the clamped edge point and further segments stop for
 * the rest of the gesture. On release, the path's original draw list is turned into a flat token
 * list of M, C and L commands and set on the CPath.
 */
package com.zalrerex.whiteboard.tool;

import android.graphics.Paint;
import android.view.MotionEvent;

import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CPath;

import java.util.Arrays;
import java.util.List;

/**
 * 任意形绘制工具
 *
 */

public final class PathTool extends DrawTool {

    private CPath path;
    /**
     * Becomes true the first time the pointer leaves the canvas during a gesture and stays true
     * until startDrawing resets it.
     */
    private boolean outOfCanvas;

    public PathTool(Paint paint) {
        super(paint);
    }

    /**
     * 完成一个多边形路径的绘制，并设置容器中对象属性
     */
    @Override
    protected final void finishDrawing() {
        // When the pointer has left the canvas, the path already ends at the clamped edge point,
        // so the unclamped release point is not joined.
        if (!outOfCanvas)
            path.lineTo(toScaledValue(currentX), toScaledValue(currentY));
        List<String> originalDrawList = path.getOriginalDrawList();
        List<String> drawList;
        if (originalDrawList == null || originalDrawList.size() == 0) {
            drawList = null;
        } else {
            // 转换为 "M,x,y,C,x1,y1,x2,y2,...,L,x,y" 形式的命令列表
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < originalDrawList.size(); index++) {
                // Each entry is comma-separated. The first entry supplies an M point, the last an
                // L point, and the middle entries four numbers for C. For example, "10,20"
                // "15,25,20,30" "40,50" becomes M,10.0,20.0,C,15.0,25.0,20.0,30.0,L,40.0,50.0. A
                // single entry yields only M.
                String[] coords = originalDrawList.get(index).split(",");
                if (index == 0) {
                    builder.append("M," + Float.parseFloat(coords[0]) + "," + Float.parseFloat(coords[1]));
                } else if (index == originalDrawList.size() - 1) {
                    builder.append(",L," + Float.parseFloat(coords[0]) + "," + Float.parseFloat(coords[1]));
                } else {
                    builder.append(",C," + Float.parseFloat(coords[0]) + "," + Float.parseFloat(coords[1]) + ","
                            + Float.parseFloat(coords[2]) + "," + Float.parseFloat(coords[3]));
                }
            }
            // Splitting the built string gives a flat, fixed-size list of tokens.
            drawList = Arrays.asList(builder.toString().split(","));
        }
        path.setDrawList(drawList);
        path = null;
    }

    @Override
    protected final void startDrawing(MotionEvent touchEvent) {
        outOfCanvas = false;
        path = new CPath();
        path.setIsClear(true);
        initDrawable(path, touchEvent);
        // originX/originY were set by initDrawable on the line above.
        path.moveTo(toScaledValue(originX), toScaledValue(originY));
    }

    /**
     * 处理触屏事件，起始点为(originX,originY)，(startX,startY)记录上一个采集点
     *
     * @param touchEvent
     * @return true表示产生了有效绘制
     */
    @Override
    public final boolean handleTouchEvent(List<CDrawable> container, MotionEvent touchEvent) {
        // Masking strips the pointer-index bits, so secondary-finger actions match no case and
        // leave drawing unchanged.
        switch (touchEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                startDrawing(touchEvent);
                drawing = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                currentX = touchEvent.getX();
                currentY = touchEvent.getY();
                // A release near the origin is ignored only when the path exists and
                // rectIsLessTouch agrees. A stroke that loops back near its start is otherwise
                // still finished.
                if (isNear(originX, originY, currentX, currentY) && path != null && path.rectIsLessTouch()) {
                    drawing = false;
                    break;
                }
                finishDrawing();
                drawing = true;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float endX = touchEvent.getX();
                float endY = touchEvent.getY();

                //看看当前点与开始点是否足够靠近
                if (isNear(originX, originY, endX, endY)) {
                    drawing = false;
                    break;
                }
                drawing = true;

                addDrawable(container, path);

                // The bounds are strict at the left, top and right edges but inclusive at the
                // bottom edge.
                if (endX > 0 && endX < WBConfig.fabricViewWidth && endY > 0 && endY <= WBConfig.fabricViewHeight) {
                    if (!outOfCanvas) {
                        // With previous sample (100,100), new point (120,110) and ratio 1, the
                        // control point is (100,100) and the end point is (110,105).
                        path.quadTo(toScaledValue(startX), toScaledValue(startY),
                                toScaledValue((startX + endX) / 2), toScaledValue((startY + endY) / 2)); //二次贝塞尔曲线

                    }
                } else {
                    if (!outOfCanvas) {
                        // Only the first exit is joined to the clamped edge point; once
                        // outOfCanvas is set, the path stays frozen even if the finger returns.
                        clampPoint(touchEvent);
                        path.lineTo(toScaledValue(currentX), toScaledValue(currentY));
                    }
                    outOfCanvas = true;
                }
                // The previous sample is updated even off-canvas, so it stays current for the
                // midpoint calculation.
                startX = endX;
                startY = endY;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return drawing;
    }

    @Override
    protected final String getTypeCode() {
        return "d";
    }
}
