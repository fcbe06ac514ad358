package com.zalrerex.whiteboard.presenter.draw;

/**
 * The drawing controls a whiteboard view offers: tool, pen and undo/redo.
 */
public interface IWhiteBoardOperator {
    void setPaintColor(int color);

    void setStrokeWidth(int width);

    void setTextSize(int size);

    void setDrawType(int type);

    void undoDrawable();

    void redoDrawable();
}
