package com.zalrerex.cloudlivepublish.interfaces;

/**
 * The result of rebuilding the whiteboard of a class that was already running.
 */
public interface OnWhiteboardRecoverListener {
    void onRecoverSuccess(boolean recovered);

    void onFail(int code, String msg);
}
