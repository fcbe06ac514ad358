/*
 * Records a freehand stroke twice: as an Android Path for drawing and as points for bounds, with
 * each touch step's coordinates also kept as text in originalDrawList. encodeCoords writes only
 * drawList, so a path built by touch encodes with no coordinates until setDrawList supplies one.
 * Decoding stores the incoming M/C/L tokens as drawList and checks them with a replay into
 * throwaway objects. transfer then rebuilds the drawn path and points from drawList.
 */
package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 任意线：moveTo/quadTo/lineTo 的记录，编码为 "M,x,y,C,x1,y1,x2,y2,...,L,x,y"
 */
public class CPath extends CDrawable {
    /**
     * Touch methods append to this path; transfer replaces it as a whole.
     */
    private Path path = new Path();
    // items "x,y" or "x1,y1,x2,y2", in the order drawn
    private final List<String> originalDrawList = new ArrayList<>();
    /**
     * The M/C/L token list used for encoding and replay; it is null until set or decoded.
     */
    private List<String> drawList;

    @Override
    public int getDrawType() {
        return 0;
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
        originalDrawList.add(x + "," + y);
        pointList.add(new PointF(x, y));
    }

    public void quadTo(float x1, float y1, float x2, float y2) {
        path.quadTo(x1, y1, x2, y2);
        originalDrawList.add(x1 + "," + y1 + "," + x2 + "," + y2);
        pointList.add(new PointF(x1, y1));
        pointList.add(new PointF(x2, y2));
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        originalDrawList.add(x + "," + y);
        pointList.add(new PointF(x, y));
    }

    public List<String> getOriginalDrawList() {
        return originalDrawList;
    }

    public void setDrawList(List<String> drawList) {
        this.drawList = drawList;
    }

    /**
     * True when the whole path fits in the touch slop, i.e. it was a tap rather than a stroke.
     */
    public boolean rectIsLessTouch() {
        // Bounds are in page units, so they are multiplied by scaleRatio to get pixels before
        // comparing with the slop. For example, scale 2 with bounds 3 by 4 gives 6 by 8 px, which
        // counts as a tap when the slop is 8 or more.
        RectF bounds = getBounds();
        int slop = ViewConfiguration.getTouchSlop();
        return bounds.width() * scaleRatio <= slop && bounds.height() * scaleRatio <= slop;
    }

    @Override
    protected void onDraw(Canvas canvas, Paint paint) {
        canvas.drawPath(path, paint);
    }

    @Override
    protected String encodeCoords() {
        StringBuilder builder = new StringBuilder();
        if (drawList != null) {
            for (String item : drawList) {
                builder.append(builder.length() == 0 ? "" : ",").append(item);
            }
        }
        return builder.toString();
    }

    @Override
    protected void decodeCoords(String[] coords, String extra) {
        // Arrays.asList wraps the tokens in a fixed-size list. The replay here only validates
        // them, so the shown path stays as it was until transfer.
        drawList = Arrays.asList(coords);
        replay(new Path(), new ArrayList<PointF>());
    }

    @Override
    public void transfer() {
        // Builds into new objects and swaps them in only after the replay finishes, so a bad
        // drawList leaves the old path and points in place.
        Path built = new Path();
        ArrayList<PointF> points = new ArrayList<>();
        replay(built, points);
        path = built;
        pointList = points;
    }

    private void replay(Path target, List<PointF> points) {
        // A token list must open with M, so a null or empty drawList is rejected.
        if (drawList == null || drawList.isEmpty() || !"M".equals(drawList.get(0))) {
            throw new IllegalArgumentException("path must start with M");
        }
        for (int i = 0; i < drawList.size(); ) {
            String command = drawList.get(i);
            // C takes four numbers and M and L take two. Any other letter is rejected, as is a
            // command whose last number would fall past the end of the list. A non-numeric token
            // makes parseFloat throw NumberFormatException.
            int count = "C".equals(command) ? 4 : 2;
            if (!"M".equals(command) && !"L".equals(command) && count == 2 || i + count >= drawList.size()) {
                throw new IllegalArgumentException("bad path command at " + i);
            }
            float[] v = new float[count];
            for (int k = 0; k < count; k++) {
                v[k] = Float.parseFloat(drawList.get(i + 1 + k));
            }
            if ("M".equals(command)) target.moveTo(v[0], v[1]);
            else if ("L".equals(command)) target.lineTo(v[0], v[1]);
            else target.quadTo(v[0], v[1], v[2], v[3]);
            // Every x,y pair joins the points used for bounds, control points included.
            for (int k = 0; k < count; k += 2) points.add(new PointF(v[k], v[k + 1]));
            // Skips the letter and its numbers. For example, in M,0,0,C,1,1,2,2 the loop reads M
            // at 0 and C at 3, and stops at 8.
            i += count + 1;
        }
    }
}
