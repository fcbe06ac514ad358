/*
 * Acts as a scratch layer for drawing. Each touch goes to the tool chosen by drawType, and that
 * tool builds or updates drawables in container. On an ACTION_UP where the tool reports a drawing,
 * each of those drawables is handed to the presenter. A cancel discards them, and both cases empty
 * the container, so a drawable lives here only for the length of one gesture. Type 5 bypasses the
 * tools and hands the whole gesture to the presenter. addText builds a text drawable directly and
 * converts view pixels to page units by dividing by scaleRatio.
 */
package com.zalrerex.whiteboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.zalrerex.common.utils.DensityUtils;
import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CText;
import com.zalrerex.whiteboard.presenter.WhiteboardPresenter;
import com.zalrerex.whiteboard.tool.ArrowTool;
import com.zalrerex.whiteboard.tool.CircleTool;
import com.zalrerex.whiteboard.tool.DrawTool;
import com.zalrerex.whiteboard.tool.LineTool;
import com.zalrerex.whiteboard.tool.PathTool;
import com.zalrerex.whiteboard.tool.RectangleTool;
import com.zalrerex.whiteboard.util.DrawableIDGenerateTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制画布：当前工具把触摸变成绘制对象，抬起时交给 presenter 提交
 */
public class DrawFabricView extends View {
    // The tools share this pen; each drawable takes a copy when it starts.
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // by draw type: 0 path, 1 line, 2 rectangle, 3 circle, 4 arrow; 5 is text
    private final DrawTool[] tools;
    /**
     * Holds only the drawables of the gesture in progress, from the first event to the up or
     * cancel that empties it.
     */
    private final List<CDrawable> container = new ArrayList<>();
    private WhiteboardPresenter presenter;
    /**
     * Starts at 0, so the path tool is active until setDrawType changes it.
     */
    private int drawType = 0;
    /**
     * Kept in pixels and set to 15 sp at construction; addText converts it to page units when it
     * uses it.
     */
    private float textSize;
    /**
     * Factor between view pixels and page units; addText divides by it and onDraw passes it to
     * each drawable.
     */
    private float scaleRatio = 1f;

    public DrawFabricView(Context context) {
        super(context);
        // Default pen: stroked outline with round caps and joins, red, 5 px wide.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(5);
        textSize = DensityUtils.sp2px(context, 15);
        // The order must match the drawType numbering above, because onTouchEvent indexes this
        // array by drawType.
        tools = new DrawTool[]{new PathTool(paint), new LineTool(paint), new RectangleTool(paint),
                new CircleTool(paint), new ArrowTool(paint)};
    }

    /**
     * Until this is called, onTouchEvent refuses every touch and addText does nothing.
     */
    void setPresenter(WhiteboardPresenter presenter) {
        this.presenter = presenter;
    }

    public void setScaleRatio(float scaleRatio) {
        this.scaleRatio = scaleRatio;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event to the views below, so a disabled view or one without a
        // presenter draws nothing.
        if (!isEnabled() || presenter == null) return false;
        // Text mode uses no tool; the presenter handles the gesture and decides whether it is
        // consumed.
        if (drawType == 5) {
            return presenter.onGestureEvent(event);
        }
        // Any other type outside 0..4 is not consumed.
        if (drawType < 0 || drawType >= tools.length) return false;
        DrawTool tool = tools[drawType];
        // Set before every event, so a ratio change during a stroke reaches the tool at once.
        tool.setScaleRatio(scaleRatio);
        // The tool fills or updates container; its result decides whether an up commits.
        boolean drawing = tool.handleTouchEvent(container, event);
        int action = event.getActionMasked();
        // Up commits only when the tool reported a drawing; cancel never commits. Both clear
        // container, so a cancelled drag reaches no presenter.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (drawing && action == MotionEvent.ACTION_UP) {
                for (CDrawable drawable : container) {
                    presenter.addDrawable(drawable);
                }
            }
            container.clear();
        }
        invalidate();
        // Consuming the down keeps the MOVE and UP events of the same gesture coming here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the in-progress drawables are drawn; committed ones have left container at the up.
        for (CDrawable drawable : container) {
            // The ratio is applied on every frame, so a setScaleRatio call rescales the stroke on
            // its next redraw.
            drawable.setScaleRatio(scaleRatio);
            drawable.draw(canvas);
        }
    }

    /**
     * Drops the gesture in progress without handing anything to the presenter.
     */
    public void clear() {
        container.clear();
        invalidate();
    }

    /**
     * Commits a text typed at view pixel (x, y) in the current pen colour and text size. An id
     * given keeps the text it replaces.
     */
    public void addText(Context context, String content, int x, int y, String id) {
        // A zero ratio would divide by zero below, so nothing is added.
        if (presenter == null || scaleRatio == 0) return;
        // A separate fill paint copies the pen colour now, so later setPaintColor calls do not
        // change this text.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(paint.getColor());
        // Converts the pixel size to page units, e.g. 30 px at ratio 2 gives 15.
        textPaint.setTextSize(textSize / scaleRatio);
        CText text = new CText();
        text.setPaint(textPaint);
        // The position is converted the same way: (100, 40) at ratio 2 becomes (50, 20).
        text.setText(content, x / scaleRatio, y / scaleRatio);
        // A null or empty id gets a fresh one ending in "_t" and the counter value, and the
        // counter is then increased; a given id is kept.
        text.setId(TextUtils.isEmpty(id) ? DrawableIDGenerateTool.generateId() + "_t" + WBConfig.DRAW_ID++ : id);
        text.setIsClear(true);
        // Text goes straight to the presenter and never enters container.
        presenter.addDrawable(text);
    }

    public int getDrawType() {
        return drawType;
    }

    public void setDrawType(int drawType) {
        // Not checked here; a type outside 0..5 makes onTouchEvent ignore touches.
        this.drawType = drawType;
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setPaintColor(int color) {
        // Changes the shared pen, so only drawables started after this call pick up the colour.
        paint.setColor(color);
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }

    /**
     * In pixels.
     */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(int size) {
        // Taken as pixels, like the value set at construction.
        textSize = size;
    }
}
