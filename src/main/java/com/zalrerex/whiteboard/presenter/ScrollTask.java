/*
 * Runnable that scrolls the presenter's childView to the stored left and y when it runs.
 */
package com.zalrerex.whiteboard.presenter;

/**
 * Scrolls the page container to a pixel offset.
 */
final class ScrollTask implements Runnable {
    private WhiteboardPresenter presenter;
    private float left;
    private int y;

    ScrollTask(WhiteboardPresenter presenter, float left, int y) {
        this.presenter = presenter;
        this.left = left;
        this.y = y;
    }

    @Override
    public void run() {
        // left is cut to whole pixels, e.g. 12.7 becomes 12.
        presenter.childView.scrollTo((int) left, y);
    }
}
