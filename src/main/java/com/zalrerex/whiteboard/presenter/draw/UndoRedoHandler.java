/*
 * Remembers whether undo and redo are possible and calls the matching listener only when a state
 * actually changes, so repeated updates with the same value stay silent. reset reports both as
 * false. release runs reset before it drops the listeners, so they still hear the final false.
 */
package com.zalrerex.whiteboard.presenter.draw;

import com.zalrerex.whiteboard.listener.OnRedoableEditListener;
import com.zalrerex.whiteboard.listener.OnUndoableEditListener;

/**
 * Tells the listeners when undo or redo becomes possible or impossible.
 */
public class UndoRedoHandler {
    private OnUndoableEditListener undoableEditListener;
    private OnRedoableEditListener redoableEditListener;
    private boolean undoable;
    private boolean redoable;

    public void updateUndoStatus(boolean undoable) {
        // Both flags start false, so a first update to false calls nobody.
        if (this.undoable != undoable) {
            this.undoable = undoable;
            if (undoableEditListener != null) {
                undoableEditListener.onUndoableChange(undoable);
            }
        }
    }

    public void updateRedoStatus(boolean redoable) {
        if (this.redoable != redoable) {
            this.redoable = redoable;
            if (redoableEditListener != null) {
                redoableEditListener.onRedoableChange(redoable);
            }
        }
    }

    public void reset() {
        updateUndoStatus(false);
        updateRedoStatus(false);
    }

    /**
     * Order matters: clearing the listeners first would hide the last state change from them.
     */
    public void release() {
        reset();
        undoableEditListener = null;
        redoableEditListener = null;
    }

    public void setOnUndoableEditListener(OnUndoableEditListener listener) {
        undoableEditListener = listener;
    }

    public void setOnRedoableEditListener(OnRedoableEditListener listener) {
        redoableEditListener = listener;
    }
}
