/*
 * Wraps a GestureDetector for down, long press and double tap, and tracks moves itself against the
 * system touch slop. onTouchEvent first feeds each event to the detector, then handles it by
 * action. On down it records the start point. On move it begins a scroll once either axis passes
 * the slop and forwards moves only while scrolling. On up or cancel it ends the gesture.
 * OnTouchGestureListener is a class with empty defaults, so callers override only the callbacks
 * they need.
 */
package com.zalrerex.whiteboard.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Taps, long presses and double taps come from GestureDetector. Moves are reported here, also
 * after a long press, once the touch leaves the touch slop.
 */
public class TouchGestureDetector {
    private final GestureDetector detector;
    private final OnTouchGestureListener listener;
    private final int touchSlop;
    private float downX, downY;
    private boolean scrolling;

    public TouchGestureDetector(Context context, final OnTouchGestureListener listener) {
        this.listener = listener;
        // Slop in pixels, scaled for the display.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Fed before the switch so that the detector sees every event, downs included.
        boolean handled = detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Reset here, so a new touch never inherits the previous touch's scroll.
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each axis is checked on its own. E.g. with a slop of 16, a move of 10 px in x
                // and 20 in y starts scrolling because y passes, and the distance is never
                // combined diagonally.
                if (!scrolling && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                    scrolling = true;
                    listener.onScrollBegin(event);
                }
                if (scrolling) {
                    // The move that crosses the slop is forwarded too, right after onScrollBegin.
                    handled |= listener.onMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The up goes first, so a drag still in progress is committed before it ends.
                listener.onUpOrCancel(event);
                if (scrolling) {
                    scrolling = false;
                    listener.onScrollEnd(event);
                }
                // Up and cancel always count as handled, whatever the listener returned.
                handled = true;
                break;
        }
        return handled;
    }

    public static class OnTouchGestureListener {
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onMove(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public void onScrollBegin(MotionEvent e) {
        }

        public void onScrollEnd(MotionEvent e) {
        }

        public void onUpOrCancel(MotionEvent e) {
        }
    }
}
