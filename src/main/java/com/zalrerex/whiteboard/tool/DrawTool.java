/*
 * Base class for the whiteboard shape tools. A subclass's startDrawing must call initDrawable,
 * which gives the new drawable a copy of the tool paint and the current scale ratio and records
 * the start and origin points. During moves, subclasses call addDrawable to insert the drawable
 * into the caller's list with a generated ID. They also use clampPoint to keep the pointer within
 * the configured view size, and toScaledValue to convert view coordinates. isNear, based on the
 * system touch slop, separates taps from drags.
 */
package com.zalrerex.whiteboard.tool;

import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.util.DrawableIDGenerateTool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 抽象画图工具类
 *
 */

public abstract class DrawTool implements ScaleAware {
    /**
     * startX/startY hold the gesture start; PathTool overwrites them with the previous sample,
     * while originX/originY keep the real start.
     */
    protected float startX;
    protected float startY;
    protected float originX;
    protected float originY;
    protected float currentX;
    protected float currentY;
    /**
     * Stays zero until setScaleRatio is called; while it is zero, toScaledValue returns 0 for
     * every input.
     */
    private float scaleRatio;
    protected boolean drawing;
    protected ArrayList<PointF> points;

    private Paint paint;

    private int touchSlop; //移动判定半径

    public DrawTool(Paint paint) {
        // Pixel tolerance applied per axis in isNear.
        touchSlop = ViewConfiguration.getTouchSlop();
        this.paint = paint;
    }

    @Override
    public final void setScaleRatio(float ratio) {
        scaleRatio = ratio;
    }

    /**
     * 创建绘制对象并初始化绘制起始点和画笔
     *
     * @param touchEvent
     */
    protected abstract void startDrawing(MotionEvent touchEvent);


    /**
     * 完成绘制时调用，将采集的点设置到绘制对象
     */
    protected abstract void finishDrawing();


    /**
     * 初始化一个CDrawable对象的默认属性，并记录起始点
     *
     * @param drawable 一个标准CDrawable对象
     */
    protected final void initDrawable(CDrawable drawable, MotionEvent event) {
        // The Paint copy constructor is used, so later changes to the tool paint do not alter
        // shapes already handed out.
        drawable.setPaint(new Paint(paint));
        drawable.setScaleRatio(scaleRatio);
        startX = event.getX();
        startY = event.getY();
        originX = event.getX();
        originY = event.getY();
    }

    /**
     * 为指定的CDrawable对象添加全局唯一的ID并加入容器，容器非线程安全
     *
     * @param container
     * @param drawable
     */
    protected final void addDrawable(List<CDrawable> container, CDrawable drawable) {
        if (container == null || drawable == null) return;

        if (TextUtils.isEmpty(drawable.getId())) {
            // The ID is a generated prefix, an underscore, the subclass type code and the running
            // WBConfig.DRAW_ID counter, which is incremented after use; an existing ID is kept.
            drawable.setId(DrawableIDGenerateTool.generateId() + "_" + getTypeCode() + WBConfig.DRAW_ID++);
        }

        // The contains check makes repeated per-move calls add the drawable once; the lookup is
        // linear in the container size.
        if (!container.contains(drawable))
            container.add(drawable);
    }

    /**
     * 获取子对象的TypeCode，用以生成ID
     *
     * @return
     */
    protected String getTypeCode() {
        return "";
    }

    /**
     * 判断两点之间的距离是否在允许的误差范围内
     *
     * @param x
     * @param y
     * @param x1
     * @param y1
     * @return
     */
    protected final boolean isNear(float x, float y, float x1, float y1) {
        // Each axis is tested separately, so the tolerance area is a square: with slop 8, (0,0)
        // and (8,8) are near, while (0,0) and (0,9) are not.
        return Math.abs(x - x1) <= touchSlop && Math.abs(y - y1) <= touchSlop;
    }

    /**
     * 换算原始长度
     *
     * @param value
     * @return
     */
    protected final float toScaledValue(float value) {
        float result =0;
        // A zero value or a zero ratio yields 0, which also avoids dividing by zero.
        if (value != 0 && scaleRatio != 0) {
            result = value / scaleRatio;
            BigDecimal b = new BigDecimal(result);
            // The result is rounded half-up to a whole number: value 101 with ratio 2 gives 50.5,
            // which becomes 51.
            result = b.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        return result;
    }

    /**
     * 对坐标点进行限制
     *
     * @param event
     */
    protected final void clampPoint(MotionEvent event) {
        // Each axis is limited to the range 0 to the configured view size: -5 becomes 0, and
        // width+20 becomes the width.
        currentX = event.getX() < 0 ? 0 : event.getX();
        currentX = Math.min(currentX, WBConfig.fabricViewWidth);

        currentY = event.getY() < 0 ? 0 : event.getY();
        currentY = Math.min(currentY, WBConfig.fabricViewHeight);
    }

}
