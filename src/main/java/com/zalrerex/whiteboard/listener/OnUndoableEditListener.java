/*
 * Told the new state each time undo becomes possible or impossible.
 */
package com.zalrerex.whiteboard.listener;

public interface OnUndoableEditListener {
    void onUndoableChange(boolean isUndoable);
}
