package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * 白板绘制对象
 * <p>
 * Coordinates are kept in page units and drawn at scaleRatio pixels per unit. The encoded form is
 * the "c" of a draw command (its kind travels in "t"):
 * {@code id|shown|colour|size|x,y,x,y...} where shown is 1 or 0 (0 after an undo), colour is the
 * web RGB value, size is the stroke width (text size for text), a path gives its command list
 * {@code M,x,y,C,x1,y1,x2,y2,...,L,x,y} as coordinates, and text adds {@code |text}.
 */
public abstract class CDrawable {
    private Paint paint;
    private String id;
    protected float scaleRatio = 1f;
    private boolean isShow = true;
    public boolean isClear;
    protected ArrayList<PointF> pointList = new ArrayList<>();

    public abstract int getDrawType();

    /**
     * Draws in page units; the canvas is already scaled.
     */
    protected abstract void onDraw(Canvas canvas, Paint paint);

    public void draw(Canvas canvas) {
        if (paint == null || !isShow) return;
        canvas.save();
        canvas.scale(scaleRatio, scaleRatio);
        onDraw(canvas, paint);
        canvas.restore();
    }

    public String encode() {
        if (paint == null) return null;
        return id + "|" + (isShow ? 1 : 0) + "|" + (paint.getColor() & 0xFFFFFF) + "|" + getSize() + "|" + encodeCoords();
    }

    /**
     * @throws IllegalArgumentException when the content is not in the encoded form
     */
    public void decode(String content) {
        String[] fields = content == null ? new String[0] : content.split("\\|", 6);
        if (fields.length < 5) {
            throw new IllegalArgumentException("bad draw content: " + content);
        }
        id = fields[0];
        isShow = !"0".equals(fields[1]);
        Paint decoded = newPaint();
        decoded.setColor(0xFF000000 | Integer.parseInt(fields[2]));
        setSize(decoded, Float.parseFloat(fields[3]));
        decodeCoords(fields[4].split(","), fields.length > 5 ? fields[5] : null);
        paint = decoded;
    }

    /**
     * Builds the drawing from decoded command data. Shapes draw from their points as they are.
     */
    public void transfer() {
    }

    protected float getSize() {
        return paint.getStrokeWidth();
    }

    protected void setSize(Paint paint, float size) {
        paint.setStrokeWidth(size);
    }

    protected Paint newPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    protected String encodeCoords() {
        StringBuilder builder = new StringBuilder();
        for (PointF p : pointList) {
            builder.append(builder.length() == 0 ? "" : ",").append(p.x).append(',').append(p.y);
        }
        return builder.toString();
    }

    protected void decodeCoords(String[] coords, String extra) {
        if (coords.length < 2 || coords.length % 2 != 0) {
            throw new IllegalArgumentException("bad coordinates");
        }
        ArrayList<PointF> points = new ArrayList<>();
        for (int i = 0; i < coords.length; i += 2) {
            points.add(new PointF(Float.parseFloat(coords[i]), Float.parseFloat(coords[i + 1])));
        }
        pointList = points;
    }

    /**
     * Bounds in page units.
     */
    RectF getBounds() {
        RectF bounds = new RectF();
        for (int i = 0; i < pointList.size(); i++) {
            PointF p = pointList.get(i);
            if (i == 0) bounds.set(p.x, p.y, p.x, p.y);
            else bounds.union(p.x, p.y);
        }
        return bounds;
    }

    public boolean isInside(RectF bound) {
        return bound.contains(getBounds());
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setScaleRatio(float scaleRatio) {
        this.scaleRatio = scaleRatio;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsClear(boolean isClear) {
        this.isClear = isClear;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void setPointList(ArrayList<PointF> pointList) {
        this.pointList = pointList;
    }
}
