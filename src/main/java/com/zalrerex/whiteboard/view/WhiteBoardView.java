/*
 * Builds the board view. Its only direct child is frameLayout, which stacks the page layers. It
 * creates the presenter with itself as operator and hands that presenter to the drawing layer.
 * Every touch is shown to the presenter before the normal dispatch to the layers. Pen settings
 * arriving through IWhiteBoardOperator go to drawFabricView, and undo and redo go to the
 * presenter.
 */
package com.zalrerex.whiteboard.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrerex.whiteboard.presenter.WhiteboardPresenter;
import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;

/**
 * 白板视图。Its first child is the scrolled page container, which stacks the page image, the
 * image canvas, the committed drawings and the drawing canvas; the text field joins it while
 * text is edited.
 */
public class WhiteBoardView extends FrameLayout implements IWhiteBoardOperator {
    /**
     * The only child added directly to this view.
     */
    private final FrameLayout frameLayout;
    private final ImageView imageView;
    private final WatchFabricView imageFabricView;
    private final WatchFabricView watchFabricView;
    private final DrawFabricView drawFabricView;
    private final EditText editText;
    /**
     * Shared by this view and drawFabricView, so both act on the same board state.
     */
    protected final WhiteboardPresenter presenter;

    public interface OnGotoPageListener {
        void success(boolean scrollable);

        void failure(String msg, String url);
    }

    public WhiteBoardView(Context context) {
        super(context);
        frameLayout = new FrameLayout(context);
        addView(frameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView = new ImageView(context);
        imageFabricView = new WatchFabricView(context);
        watchFabricView = new WatchFabricView(context);
        drawFabricView = new DrawFabricView(context);
        // Adding order sets the z-order: drawFabricView is added last, so it is drawn on top and
        // is the first layer offered touches.
        for (View layer : new View[]{imageView, imageFabricView, watchFabricView, drawFabricView}) {
            frameLayout.addView(layer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        // Created here but not added to any layout in this constructor.
        editText = new EditText(context);
        // Built only after every layer exists, since it is given this view.
        presenter = new WhiteboardPresenter(false, this);
        // Without this, DrawFabricView refuses every touch.
        drawFabricView.setPresenter(presenter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Lets the presenter lay the page out again for the new size.
        presenter.refreshLayout();
    }

    /**
     * The presenter sees every touch first, for taps on the board.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Its result is ignored, so the presenter cannot stop the event from reaching the layers
        // below.
        presenter.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public WatchFabricView getWatchFabricView() {
        return watchFabricView;
    }

    public WatchFabricView getImageFabricView() {
        return imageFabricView;
    }

    public DrawFabricView getDrawFabricView() {
        return drawFabricView;
    }

    public EditText getEditText() {
        return editText;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    @Override
    public void setPaintColor(int color) {
        drawFabricView.setPaintColor(color);
    }

    @Override
    public void setStrokeWidth(int width) {
        drawFabricView.setStrokeWidth(width);
    }

    /**
     * In pixels.
     */
    @Override
    public void setTextSize(int size) {
        drawFabricView.setTextSize(size);
    }

    @Override
    public void setDrawType(int type) {
        // Leaving text mode resets the presenter's gesture state before the type changes;
        // switching to type 5 keeps it.
        if (type != 5) {
            presenter.resetGesture();
        }
        drawFabricView.setDrawType(type);
    }

    @Override
    public void undoDrawable() {
        // Undo and redo go through the presenter rather than the fabric views directly.
        presenter.undo();
    }

    @Override
    public void redoDrawable() {
        presenter.redo();
    }
}
