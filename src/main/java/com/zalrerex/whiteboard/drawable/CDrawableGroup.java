package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

/**
 * 绘制对象组：一次撤销/重做的单位；发送时拆成各成员
 */
public class CDrawableGroup extends CDrawable {
    private final List<CDrawable> drawablesList;

    public CDrawableGroup(List<CDrawable> drawablesList) {
        this.drawablesList = drawablesList;
    }

    @Override
    public int getDrawType() {
        return -1;
    }

    public List<CDrawable> getDrawablesList() {
        return drawablesList;
    }

    /**
     * Shows or hides every member with the group.
     */
    @Override
    public void setIsShow(boolean isShow) {
        super.setIsShow(isShow);
        for (CDrawable drawable : drawablesList) {
            drawable.setIsShow(isShow);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        for (CDrawable drawable : drawablesList) {
            drawable.setScaleRatio(scaleRatio);
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas, Paint paint) {
    }

    /**
     * A group is sent as its members, so it has no encoded form of its own.
     */
    @Override
    public String encode() {
        return null;
    }
}
