/*
 * Before each measure pass, shrinks one offered dimension so the view matches the target ratio,
 * then measures with both fixed exactly; until a ratio is set, or when either offered size is
 * zero, the offered specs pass through unchanged.
 */
package com.zalrerex.livepublish.view;

import android.content.Context;
import android.view.TextureView;

/**
 * The preview view. setAspectRatio keeps it at the stream's width/height ratio within the space it
 * is given: mode 1 fills that space (cropping), mode 2 fits inside it.
 */
public class AspectTextureView extends TextureView {
    /**
     * Negative means no ratio has been set yet.
     */
    private double targetAspect = -1;
    private int aspectMode = 2;

    public AspectTextureView(Context context) {
        super(context);
    }

    public void setAspectRatio(int mode, double aspectRatio) {
        if (aspectRatio <= 0) {
            throw new IllegalArgumentException("aspect ratio must be positive");
        }
        aspectMode = mode;
        // Only a new ratio requests layout; a changed mode alone shows at the next layout pass.
        if (targetAspect != aspectRatio) {
            targetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (targetAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0 && height > 0) {
                double viewAspect = (double) width / height;
                boolean widerThanTarget = viewAspect > targetAspect;
                // Offered 1080x1920 with ratio 16/9: mode 2 keeps the width and sets height
                // round(607.5)=608; any other mode keeps the height and sets width 3413.
                if (widerThanTarget == (aspectMode == 2)) {
                    width = (int) Math.round(height * targetAspect);
                } else {
                    height = (int) Math.round(width / targetAspect);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
