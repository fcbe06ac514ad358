/*
 * Receives a Rect as the frame of the whiteboard page.
 */
package com.zalrerex.whiteboard.listener;

import android.graphics.Rect;

public interface OnWhiteboardPageFrameListener {
    void onWhiteboardPageFrame(Rect frame);
}
