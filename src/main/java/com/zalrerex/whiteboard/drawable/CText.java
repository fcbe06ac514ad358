/*
 * Draws one line of text with its top-left corner at the single stored point. The paint's text
 * size replaces the stroke width as the size field that encode writes and decode restores. The
 * text itself follows the coordinates as one extra field. Bounds come from the measured text, so
 * isInside tests the rendered words.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * 文本：左上角坐标与文字，字号保存在画笔中
 */
public class CText extends CDrawable {
    private String text = "";

    @Override
    public int getDrawType() {
        return 5;
    }

    public void setText(String text, float x, float y) {
        this.text = text;
        ArrayList<PointF> points = new ArrayList<>();
        points.add(new PointF(x, y));
        pointList = points;
    }

    public String getText() {
        return text;
    }

    public float getTextSize() {
        return getPaint().getTextSize();
    }

    public float getXcoords() {
        return pointList.get(0).x;
    }

    public float getYcoords() {
        return pointList.get(0).y;
    }

    public RectF getTextRegion() {
        Paint paint = getPaint();
        // Height is descent minus the negative ascent, which is the full line height below the
        // top.
        return new RectF(getXcoords(), getYcoords(), getXcoords() + paint.measureText(text),
                getYcoords() + paint.descent() - paint.ascent());
    }

    @Override
    RectF getBounds() {
        return getTextRegion();
    }

    @Override
    protected void onDraw(Canvas canvas, Paint paint) {
        // drawText places a baseline, so subtracting the negative ascent moves it down until the
        // glyph tops sit at the stored y.
        canvas.drawText(text, getXcoords(), getYcoords() - paint.ascent(), paint);
    }

    @Override
    public String encode() {
        String encoded = super.encode();
        // The text goes after the coordinates as the sixth field. decode splits with a limit of 6,
        // so any '|' inside the text survives.
        return encoded == null ? null : encoded + "|" + text;
    }

    @Override
    protected float getSize() {
        return getPaint().getTextSize();
    }

    @Override
    protected void setSize(Paint paint, float size) {
        paint.setTextSize(size);
    }

    @Override
    protected Paint newPaint() {
        Paint paint = super.newPaint();
        // Fill makes the glyphs solid rather than outlined.
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    @Override
    protected void decodeCoords(String[] coords, String extra) {
        // Exactly one x,y pair is accepted, and a missing text field fails.
        if (coords.length != 2 || extra == null) {
            throw new IllegalArgumentException("text needs x,y and its text");
        }
        setText(extra, Float.parseFloat(coords[0]), Float.parseFloat(coords[1]));
    }
}
