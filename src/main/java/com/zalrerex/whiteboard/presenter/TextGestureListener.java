/*
 * Turns touch gestures on the whiteboard into text editing: lifting the finger on empty space
 * opens an editor at that point, lifting it on an existing text reopens that text, and a long
 * press lifts a text so it can be dragged and dropped elsewhere. Every handler reads and writes
 * the state shared on TextPresenter (lastTouch, textX/textY, dragging, editing, pendingTextId) and
 * calls its bindText, showEditor and hideEditor. onMove does nothing until a long press has set
 * dragging; onUpOrCancel then commits the text and clears the flags.
 */
package com.zalrerex.whiteboard.presenter;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zalrerex.common.utils.DensityUtils;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CText;
import com.zalrerex.whiteboard.util.MeasureUtil;
import com.zalrerex.whiteboard.util.TouchGestureDetector;

import java.util.List;

final class TextGestureListener extends TouchGestureDetector
        .OnTouchGestureListener {
    private TextPresenter presenter;

    TextGestureListener(TextPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Hit-tests the touch against texts on the watch view, scanning from the end of the drawable
     * list so the last-added text wins where texts overlap. The touch point is divided by the
     * scale because text regions are in unscaled board units: at scale 2, a touch at (200, 100) is
     * tested as (100, 50). A hit text is removed from the list and the view redrawn, so it stays
     * off the board while it is edited.
     */
    private CText findClearText(MotionEvent e) {
        if (presenter.watchView == null ||
                presenter.watchView.getDrawableList() == null ||
                presenter.getScale() == 0) {
            return null;
        }
        List<CDrawable> list = presenter.watchView.getDrawableList();
        for (int i = list.size() - 1; i >= 0; i--) {
            CDrawable drawable = list.get(i);
            // draw type 5: text
            if (drawable.getDrawType() == 5) {
                // Only texts flagged isClear can be picked up; others are skipped.
                if (!drawable.isClear) {
                    continue;
                }
                if (!MeasureUtil.isIncludeInRect(
                        new PointF(e.getX() / presenter.getScale(), e.getY() / presenter.getScale()),
                        drawable == null ? new RectF() : ((CText) drawable).getTextRegion())) {
                    continue;
                } else {
                    CText findText = (CText) drawable;
                    // remove to do move.
                    list.remove(findText);
                    presenter.watchView.invalidate();
                    return findText;
                }
            }
        }
        return null;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Anchor for the deltas onMove computes while dragging.
        presenter.lastTouchX = e.getX();
        presenter.lastTouchY = e.getY();
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        CText findText = findClearText(e);
        if (findText != null) {
            // Starts a drag; bindText moves the picked text into the in-place EditText at its
            // scaled position, e.g. stored (50, 30) at scale 2 gives (100, 60).
            presenter.dragging = true;
            presenter.bindText(findText);
            presenter.textX = (int) (findText.getXcoords() * presenter.getScale());
            presenter.textY = (int) (findText.getYcoords() * presenter.getScale());
            if (presenter.editText != null) {
                presenter.editText.setPadding(5, 5, 5, 5);
                // A red 2-pixel stroke marks the lifted text; on API 23 and later it is drawn as a
                // foreground so the EditText's own background is kept.
                GradientDrawable background = new GradientDrawable();
                background.setStroke(2, Color.RED);
                if (Build.VERSION.SDK_INT >= 23) {
                    presenter.editText.setForeground(background);
                } else {
                    presenter.editText.setBackground(background);
                }
            }
        }
        super.onLongPress(e);
    }

    @Override
    public final boolean onMove(MotionEvent e) {
        if (presenter.dragging && presenter.editText != null) {
            // Moves the EditText by the finger's change since the last event and keeps textX/textY
            // on its new position, so the drop commits where the text was left. Returns false in
            // every case.
            int dx = (int) (e.getX() - presenter.lastTouchX);
            int dy = (int) (e.getY() - presenter.lastTouchY);
            presenter.lastTouchX = e.getX();
            presenter.lastTouchY = e.getY();
            presenter.editText.setX(dx + presenter.editText.getX());
            presenter.editText.setY(dy + presenter.editText.getY());
            presenter.textX = (int) presenter.editText.getX();
            presenter.textY = (int) presenter.editText.getY();
        }
        return false;
    }

    @Override
    public final void onScrollBegin(MotionEvent e) {
        super.onScrollBegin(e);
    }

    @Override
    public final void onScrollEnd(MotionEvent e) {
        // If onUpOrCancel runs after this, it takes the tap path instead of committing a drop.
        presenter.dragging = false;
        super.onScrollEnd(e);
    }

    @Override
    public final void onUpOrCancel(MotionEvent e) {
        // hideEditor removes the in-place EditText first and, once a dialog input exists, resets
        // editing to false, which the tap branch below then reads.
        presenter.hideEditor();
        // Drop: remove the red border, then commit any text at the drop position under the lifted
        // text's id.
        if (presenter.dragging) {
            if (Build.VERSION.SDK_INT >= 23) {
                presenter.editText.setForeground(null);
            } else {
                presenter.editText.setBackgroundColor(Color.TRANSPARENT);
            }

            if (presenter.editText != null && presenter.drawView != null) {
                String content = presenter.editText.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    presenter.editText.setText("");
                    presenter.drawView.addText(presenter.context, content,
                            presenter.textX, presenter.textY, presenter.pendingTextId);
                    presenter.pendingTextId = "";
                }
            }
            presenter.dragging = false;
        } else {
            // editing false: open an editor, either for a text under the finger or for new text at
            // the touch point; editing true: commit what was typed.
            if (!presenter.editing) {
                final CText findText = findClearText(e);
                if (findText == null) {
                    int x = (int) e.getX();
                    int y = (int) e.getY();
                    if (presenter.whiteBoardView != null && presenter.editText != null &&
                            presenter.drawView != null) {
                        // New text takes the draw view's current size, converted from px to sp,
                        // and its colour.
                        presenter.editText.setTextSize(
                                DensityUtils.px2sp(presenter.context,
                                        presenter.drawView.getTextSize()));
                        presenter.editText.setTextColor(presenter.drawView.getColor());
                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        presenter.textX = x;
                        presenter.textY = y;
                        presenter.editText.setX(x);
                        presenter.editText.setY(y); // move the EditText to (x, y).
                        presenter.whiteBoardView.getFrameLayout()
                                .addView(presenter.editText, params);
                        presenter.showEditor(presenter.editText.getText().toString());
                        presenter.editing = false;
                    }
                } else {
                    if (findText != null) {
                        presenter.bindText(findText);
                        presenter.textX = (int) (findText.getXcoords() *
                                presenter.getScale());
                        presenter.textY = (int) (findText.getYcoords() *
                                presenter.getScale());
                        presenter.showEditor(presenter.editText.getText().toString());
                        presenter.editing = false;
                    }
                }
            } else {
                if (presenter.editText != null && presenter.drawView != null) {
                    String content = presenter.editText.getText().toString();
                    if (!TextUtils.isEmpty(content)) {
                        presenter.editText.setText(""); // clear content.
                        presenter.drawView.addText(presenter.context, content,
                                presenter.textX, presenter.textY, presenter.pendingTextId);
                        presenter.pendingTextId = "";
                    }
                }
            }
            // Toggles between opening and committing: after the open branch editing ends true,
            // after the commit branch false; dragging is cleared either way.
            presenter.editing = !presenter.editing;
            presenter.dragging = false;
        }
    }
}
