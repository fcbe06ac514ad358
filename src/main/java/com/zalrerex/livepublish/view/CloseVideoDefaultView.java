/*
 * Paints a solid background with a filled icon centered on it: a body with rounded corners and a
 * wedge that flares outward from one side, on the right for DIRECTION_POSITE and on the left
 * otherwise. onDraw clears the path and rebuilds it from the current size and direction on every
 * draw, so a setDirection call shows up on the next redraw.
 */
package com.zalrerex.livepublish.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CloseVideoDefaultView extends View{
    private Paint mPaint;
    private Path mPath;
    private int backgroudColor=0xff56acf5;
    private int iconColor=0xffa0d3ff;
    /**
     * Width-to-height ratio of the icon; init sets it to 132/75 = 1.76, so the icon keeps the
     * default proportions at any size.
     */
    private float iconRatio = 1;
    private static int ICON_DEFAULT_WIDTH = 132;
    private static int ICON_DEFAULT_HEIGHT = 75;
    private static int CORNER_WIDTH = 12;
    public static int DIRECTION_POSITE = 0;
    public static int DIRECTION_OPPOSITE = 1;
    private int direction =DIRECTION_POSITE;

    public CloseVideoDefaultView(Context context) {
        super(context);
        init();
    }

    public CloseVideoDefaultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CloseVideoDefaultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void buildPath(int width, int height) {
        // A view with zero width or height adds nothing to the path, so only the background is
        // drawn.
        if(width>0 && height>0){
            // The icon is a third of the view width but at least 132. For width 600 that gives 200
            // wide, (int)(200/1.76) = 113 high and corner size cw = 10; for width 300 it gives 132
            // by 75.
            int iconWidth = Math.max(width/3,ICON_DEFAULT_WIDTH);
            int iconHeight = (int) (iconWidth/iconRatio);
            int cw = (int) (iconWidth*0.05f);
            float tipRatio = 0.35f;
            float left = (width-iconWidth)/2f;
            float right = left+iconWidth;
            float top = (height-iconHeight)/2f;
            float bottom = top+iconHeight;
            // The body spans the first three quarters of the icon width and the last quarter holds
            // the wedge. The wedge is 30 percent of the icon height where it meets the body
            // (tipRatio taken from each end) and nearly full height at the outer edge.
            float lineOneX = iconWidth*0.75f;
            if(direction== DIRECTION_POSITE){
                mPath.moveTo(left+cw, top);
                mPath.lineTo(left+lineOneX-cw, top);
                mPath.quadTo(left+lineOneX, top, left+lineOneX, top+cw);
                mPath.lineTo(left+lineOneX, top+iconHeight*tipRatio);
                mPath.lineTo(right, top+cw);
                mPath.lineTo(right, bottom-cw);
                mPath.lineTo(left+lineOneX, bottom-iconHeight*tipRatio);
                mPath.lineTo(left+lineOneX, bottom-cw);
                mPath.quadTo(left+lineOneX, bottom, left+lineOneX-cw, bottom);
                mPath.lineTo(left+cw, bottom);
                mPath.quadTo(left, bottom, left, bottom-cw);
                mPath.lineTo(left, top+cw);
                mPath.quadTo(left, top, left+cw, top);
            }else{
                // Mirror image of the other branch: the wedge takes the first quarter, and the
                // body starts a quarter of the way across.
                float lineTwoX = iconWidth*0.25f;
                mPath.moveTo(left, top+cw);
                mPath.lineTo(left, bottom-cw);
                mPath.lineTo(left+lineTwoX, bottom-iconHeight*tipRatio);
                mPath.lineTo(left+lineTwoX, bottom-cw);
                mPath.quadTo(left+lineTwoX, bottom, left+lineTwoX+cw, bottom);
                mPath.lineTo(right-cw, bottom);
                mPath.quadTo(right, bottom, right, bottom-cw);
                mPath.lineTo(right, top+cw);
                mPath.quadTo(right, top, right-cw, top);
                mPath.lineTo(left+lineTwoX+cw, top);
                mPath.quadTo(left+lineTwoX, top, left+lineTwoX, top+cw);
                mPath.lineTo(left+lineTwoX, top+iconHeight*tipRatio);
                mPath.lineTo(left, top+cw);
                mPath.close();
            }

        }
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(new CornerPathEffect(10));
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        iconRatio = (float)ICON_DEFAULT_WIDTH / (float)ICON_DEFAULT_HEIGHT;
        mPath = new Path();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroudColor);
        int width = getWidth();
        int height = getHeight();
        mPaint.setColor(iconColor);
        // buildPath only appends to mPath, so it must be reset first, or each frame would stack a
        // new outline on the old ones.
        mPath.reset();
        buildPath(width,height);
        canvas.drawPath(mPath,mPaint);
    }

    public void setDirection(int direction){
       this.direction = direction;
    }

}
