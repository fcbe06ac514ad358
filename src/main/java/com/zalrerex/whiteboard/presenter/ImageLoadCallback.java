/*
 * Receives the result of one page-image load started by WhiteboardPresenter.showPage and applies
 * it to the presenter's package-visible fields. On success the bitmap's size becomes the content
 * size, and the presenter refits its layers and reloads cached draw data before the page listener
 * hears of it. On failure the error drawable or the placeholder is shown instead. Both paths first
 * clear pendingTarget and the loading flag, so incoming drawables are drawn on the current page
 * again.
 */
package com.zalrerex.whiteboard.presenter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.Target;
import com.zalrerex.whiteboard.presenter.watch.ImageLoader;
import com.zalrerex.whiteboard.view.WhiteBoardView;

final class ImageLoadCallback implements ImageLoader.OnImageLoaderListener {


    private WhiteboardPresenter presenter;

    /**
     * Unscaled scroll offset from showPage; it is written to the presenter only on success, before
     * fitPageToView reads it.
     */
    private float scrollOffset;
    private boolean loadDrawData;
    private int pageIndex;
    private WhiteBoardView.OnGotoPageListener listener;

    ImageLoadCallback(WhiteboardPresenter presenter, float scrollOffset, boolean loadDrawData, int pageIndex, WhiteBoardView.OnGotoPageListener listener) {
        this.presenter = presenter;
        this.scrollOffset = scrollOffset;
        this.loadDrawData = loadDrawData;
        this.pageIndex = pageIndex;
        this.listener = listener;
    }

    @Override
    public void onLoadSuccess(Bitmap resource) {
        presenter.pendingTarget = null;
        presenter.loading.set(false);

        presenter.scrollOffset = scrollOffset;
        //图片的实际尺寸
        presenter.contentHeight = resource.getHeight();
        presenter.contentWidth = resource.getWidth();

        presenter.imageView.setImageBitmap(resource);
        //判断是否需要滚动
        presenter.fitPageToView(presenter.contentWidth, presenter.contentHeight);
        // True only when showPage saw a page change or a read-only board; only then are the layers
        // cleared and refilled from the cache.
        presenter.loadPageDrawData(loadDrawData, pageIndex);

        if (listener != null) {
            listener.success(presenter.scrollable);
        }
    }


    @Override
    public void onLoadItemFail(String item, String message) {

    }

    @Override
    public void onLoadFail(String url, String msg, Drawable errorDrawable) {
        presenter.pendingTarget = null;
        presenter.loading.set(false);
        // With loadDrawData false, an editable board reloading its current page keeps its strokes
        // even when the image fails.
        if (loadDrawData) {
            presenter.resetDrawState();
        }
        // No fit is computed for the fallback drawable, so it is centered and only ever scaled
        // down.
        presenter.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (errorDrawable != null) {
            presenter.imageView.setImageDrawable(errorDrawable);
        } else if (presenter.placeholder != null) {
            presenter.imageView.setImageDrawable(presenter.placeholder);
        }
        if (listener != null) {
            listener.failure(msg, url);
        }
    }

    @Override
    public void onLoad(Target target) {
    }

}
