package com.zalrerex.whiteboard.tool;

import android.view.MotionEvent;

import com.zalrerex.whiteboard.drawable.CDrawable;

import java.util.List;

/**
 * A drawing tool: turns touches at the given scale into drawables in the container.
 */
public interface ScaleAware {
    void setScaleRatio(float ratio);

    /**
     * @return true when the touch so far makes a drawing
     */
    boolean handleTouchEvent(List<CDrawable> container, MotionEvent touchEvent);
}
