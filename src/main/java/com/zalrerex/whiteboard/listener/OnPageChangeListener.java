/*
 * Receives the list index of the page now shown and the total page count.
 */
package com.zalrerex.whiteboard.listener;

public interface OnPageChangeListener {
    void onPageChange(int pageIndex, int totalPage);
}
