/*
 * Told the new state each time redo becomes possible or impossible.
 */
package com.zalrerex.whiteboard.listener;

public interface OnRedoableEditListener {
    void onRedoableChange(boolean isRedoable);
}
