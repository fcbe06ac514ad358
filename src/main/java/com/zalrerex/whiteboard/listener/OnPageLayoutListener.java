/*
 * Receives a page layout's offset, whether it scrolls, and the fabric and view sizes.
 */
package com.zalrerex.whiteboard.listener;

public interface OnPageLayoutListener {
    void onPageLayout(int offset, boolean scrollable, int fabricWidth, int fabricHeight, int viewWidth, int viewHeight);
}
