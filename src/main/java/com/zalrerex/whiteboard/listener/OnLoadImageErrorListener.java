/*
 * Receives the url and message of a page image that failed to load.
 */
package com.zalrerex.whiteboard.listener;

public interface OnLoadImageErrorListener {
    void onLoadImageError(String url, String msg);
}
