/*
 * Reads the scroll child's current size, derives the 4:3 page box from its height and refits the
 * whiteboard; WhiteboardPresenter.refreshLayout posts it to run 100 ms later.
 */
package com.zalrerex.whiteboard.presenter;

final class LayoutTask implements Runnable {

    private WhiteboardPresenter presenter;

    LayoutTask(WhiteboardPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.viewWidth = presenter.childView.getWidth();
        presenter.viewHeight = presenter.childView.getHeight();
        // A zero size means the child has no layout yet, so all earlier sizes are kept.
        if (presenter.viewWidth > 0 && presenter.viewHeight > 0) {
            presenter.pageHeight = presenter.viewHeight;
            //宽度按4:3计算
            presenter.pageWidth = (presenter.viewHeight << 2) / 3;

            if (presenter.pageType == 1) {
                // Whiteboard pages have no image, so their content size follows the page box.
                presenter.contentWidth = presenter.pageWidth;
                presenter.contentHeight = presenter.pageHeight;
            }
            //刷新参数
            presenter.fitPageToView(presenter.contentWidth, presenter.contentHeight);
        }
    }
}
