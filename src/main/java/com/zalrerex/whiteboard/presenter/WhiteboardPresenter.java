/*
 * Coordinates the whiteboard's image view and its watch, draw and image fabric layers for one page
 * at a time. showPage picks the page type, then either fills a colour or starts an image load
 * whose ImageLoadCallback calls back into fitPageToView and loadPageDrawData; LayoutTask runs the
 * same fit after a resize. fitPageToView computes scaleRatio and the layer sizes, writes them to
 * static WBConfig fields and reports them to the page frame and layout listeners. Edits, undo and
 * redo keep the views, the DrawDataCacher and the undo/redo status in step and send each change
 * through DrawWhiteboardCore, which also handles page navigation.
 */
package com.zalrerex.whiteboard.presenter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.request.target.Target;
import com.zalrerex.common.utils.HandlerUtils;
import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CDrawableGroup;
import com.zalrerex.whiteboard.listener.OnLoadImageErrorListener;
import com.zalrerex.whiteboard.listener.OnPageChangeListener;
import com.zalrerex.whiteboard.listener.OnPageLayoutListener;
import com.zalrerex.whiteboard.listener.OnRedoableEditListener;
import com.zalrerex.whiteboard.listener.OnUndoableEditListener;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.listener.OnWhiteboardPageFrameListener;
import com.zalrerex.whiteboard.model.DrawDataCacher;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.presenter.draw.DrawWhiteboardCore;
import com.zalrerex.whiteboard.presenter.draw.UndoRedoHandler;
import com.zalrerex.whiteboard.presenter.watch.ImageLoader;
import com.zalrerex.whiteboard.view.DrawFabricView;
import com.zalrerex.whiteboard.view.WatchFabricView;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WhiteboardPresenter {
    /**
     * Pointer position at ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private float downX = 0, downY = 0;
    /**
     * Static, so each new presenter overwrites it with the scaled touch slop of its context; 8
     * applies until then.
     */
    private static float touchSlop = 8;

    private WhiteBoardView whiteBoardView;
    ImageView imageView;
    private WatchFabricView watchFabricView;

    private DrawFabricView drawFabricView;
    private WatchFabricView imageFabricView;

    private Context context;

    //缩放比例
    private float scaleRatio = 1f;
    //内容宽度
    int contentWidth = 0;
    //内容高度
    int contentHeight = 0;
    //白板视图宽度
    int viewWidth = 0;
    //白板视图高度
    int viewHeight = 0;
    //页类型，1:白板页 2:其他页
    int pageType = -1;
    //滚动Y的偏移量
    float scrollOffset = 0;
    //白板是否可以滚动
    boolean scrollable;
    //当前白板页数
    private int currentPage = -1;
    //是否正在加载图片
    AtomicBoolean loading = new AtomicBoolean(false);
    //是否可以编辑
    private boolean editable = false;
    //页面宽高（按视图高度以4:3计算）
    int pageWidth, pageHeight;
    //占位图
    Drawable placeholder = null;
    /**
     * Glide target of an image load; when non-null it is passed to ImageLoader.clear before a new
     * load, on release and on destroy.
     */
    Target pendingTarget = null;

    private DrawDataCacher drawDataCacher = null;

    private OnWhiteboardPageFrameListener pageFrameListener;

    View childView;//滚动的View
    /**
     * Set when a page that does not scroll carries a non-zero scrollOffset; the offset is then
     * applied to the layers instead of childView.
     */
    private boolean scrollAnchored = false;

    private TextPresenter touchHandler;

    private OnPageLayoutListener pageLayoutListener;

    private DrawWhiteboardCore drawCore;

    private UndoRedoHandler undoRedoHandler;

    /**
     * childView is the view's first child, so the WhiteBoardView must already hold its children.
     * editable starts false, so addDrawable, undo and redo change no cache until
     * setEditable(true).
     */
    public WhiteboardPresenter(boolean togetherMode, WhiteBoardView view) {
        context = view.getContext();
        whiteBoardView = view;
        imageView = view.getImageView();
        watchFabricView = view.getWatchFabricView();

        drawFabricView = view.getDrawFabricView();
        imageFabricView = view.getImageFabricView();

        childView = whiteBoardView.getChildAt(0);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        //是否可以编辑
        editable = false;
        drawDataCacher = new DrawDataCacher();
        this.touchHandler = new TextPresenter(this);
        drawCore = new DrawWhiteboardCore(context, this, drawDataCacher);
        undoRedoHandler = new UndoRedoHandler();
    }

    //fit白板
    public final void fitPageToView(int width, int height) {
        // Returns until a size is known and showPage has set a page type, so the divisions by
        // width below never see zero.
        if (width == 0 || height == 0 || pageType == -1) {
            return;
        }
        WBConfig.translate_x = 0;
        WBConfig.translate_y = 0;

        // Each fit starts centered and not scrolling; only the tall-image branch changes that.
        scrollable = false;
        scrollAnchored = false;
        FrameLayout.LayoutParams imgLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        imgLayoutParams.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams drawLayoutParams = (FrameLayout.LayoutParams) watchFabricView.getLayoutParams();
        drawLayoutParams.gravity = Gravity.CENTER;

        float realWidth = pageWidth;//宽度
        float realHeight = pageHeight;//高度
        if (pageType == 1) {//白板页
            // Whiteboard pages scale by the page width over 800, so a pageWidth of 800 gives a
            // ratio of 1.
            scaleRatio = realWidth / 800;
        } else {
            //判断是否需要滚动
            if (width * 3 / 4 < height) {//需要滚动
                scrollable = true;
                realWidth = realWidth - viewWidth * 0.025f;//预留一部分宽度
                imgLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                drawLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // For example, with pageWidth 800, viewWidth 1000 and an image 1000 wide:
                // realWidth = 775, scaleRatio = 0.775, and a height of 1500 becomes 1162.5.
                scaleRatio = realWidth / width;
                realHeight = height * scaleRatio;
            } else {//不需要滚动
                // The box grows to the view width unless the scaled height would overflow, and is
                // then limited by height. For example, page 800x600, view 1200x600, image
                // 1600x1200: realHeight = 600, scale = 1.5, 900 > 600 so scale = 1, giving
                // 800x600. When pageWidth is not less than viewWidth, the box stays as it is.
                if (pageWidth < viewWidth) {//计算pdf宽高	pageWidth < viewWidth
                    float scale = (float) pageWidth / width;
                    realHeight = scale * height;
                    scale = (float) viewWidth / pageWidth;
                    if (scale * realHeight > viewHeight) {
                        scale = (float) viewHeight / realHeight;
                        realHeight = pageHeight * scale;
                        realWidth = pageWidth * scale;
                    } else {
                        realWidth = viewWidth;
                        realHeight = scale * pageHeight;
                    }
                }

                // For example, 0.5 for an image 1600 wide.
                WBConfig.cmdPPTRatio = 800 / (float) width;
                // Maps image pixels to layer pixels, e.g. 800 / 1600 = 0.5.
                scaleRatio = realWidth / width;

                if (scrollOffset != 0) {
                    scrollAnchored = true;
                }
            }
        }

        final int fabricViewWidth = Math.round(realWidth);//填充屏幕后的宽度
        final int fabricViewHeight = Math.round(realHeight);//填充屏幕后的高度

        // Frame of the visible page in the view's coordinates, reported to pageFrameListener.
        Rect pageFrame = new Rect();

        if (pageType == 1) {//白板页
            // Whiteboard pages draw across the whole layer, so any clip left from an image page is
            // removed.
            drawFabricView.setClipBounds(null);
            watchFabricView.setClipBounds(null);
            imageFabricView.setClipBounds(null);

            pageFrame.left = (viewWidth - fabricViewWidth) / 2;
            pageFrame.top = (viewHeight - fabricViewHeight) / 2;
            pageFrame.right = pageFrame.left + fabricViewWidth;
            pageFrame.bottom = pageFrame.top + fabricViewHeight;
        } else {//其他页
            Rect clipBounds = new Rect();
            // The clip limits drawing to the scaled image, centered in the layer. For example, a
            // 1600x900 image in an 800x600 layer gives ratio 0.5, a clip of 800x450 and dy = 75.
            float clipWidth = width * scaleRatio;
            float clipHeight = height * scaleRatio;
            float dx =  (fabricViewWidth - clipWidth) * 0.5f;
            float dy =  (fabricViewHeight - clipHeight) * 0.5f;
            clipBounds.left = (int) dx;
            clipBounds.right = clipBounds.left + (int) clipWidth;
            clipBounds.top = (int) dy;
            clipBounds.bottom = clipBounds.top + (int) clipHeight;
            drawFabricView.setClipBounds(clipBounds);
            watchFabricView.setClipBounds(clipBounds);
            imageFabricView.setClipBounds(clipBounds);

            // Left and top are clamped at 0 when the scaled image is larger than the view, as on
            // scrolling pages.
            pageFrame.left = Math.max((viewWidth - (int) clipWidth) / 2, 0);
            pageFrame.top = Math.max((viewHeight - (int) clipHeight) / 2, 0);
            pageFrame.right = pageFrame.left + (int) clipWidth;
            pageFrame.bottom = pageFrame.top + (int) clipHeight;
        }

        //保存到全局
        WBConfig.fabricViewWidth = fabricViewWidth;
        WBConfig.fabricViewHeight = fabricViewHeight;
        WBConfig.cmdDrawRatio = scaleRatio;
        //布局设置大小
        imgLayoutParams.width = fabricViewWidth;
        imgLayoutParams.height = fabricViewHeight;
        imageView.setLayoutParams(imgLayoutParams);

        // All three fabric layers get this one LayoutParams object, so they share one size and
        // gravity.
        drawLayoutParams.width = fabricViewWidth;
        drawLayoutParams.height = fabricViewHeight;
        watchFabricView.setLayoutParams(drawLayoutParams);
        drawFabricView.setLayoutParams(drawLayoutParams);
        imageFabricView.setLayoutParams(drawLayoutParams);

        watchFabricView.setScaleRatio(scaleRatio);
        drawFabricView.setScaleRatio(scaleRatio);
        imageFabricView.setScaleRatio(scaleRatio);

        // In layer pixels, e.g. an offset of 200 at ratio 0.5 scrolls the layers 100 px, while
        // childView returns to the top.
        if (scrollAnchored) {
            watchFabricView.setScrollY((int) (scrollOffset * scaleRatio));
            drawFabricView.setScrollY((int) (scrollOffset * scaleRatio));
            imageFabricView.setScrollY((int) (scrollOffset * scaleRatio));
            childView.setScrollY(0);
        } else {
            if (watchFabricView.getScrollY() != 0) {
                watchFabricView.setScrollY(0);
            }
            if (drawFabricView.getScrollY() != 0) {
                drawFabricView.setScrollY(0);
            }
            if (imageFabricView.getScrollY() != 0) {
                imageFabricView.setScrollY(0);
            }
            // Otherwise the layers sit at 0 and childView scrolls instead, through the delayed
            // ScrollTask.
            scrollToOffset(0, scrollOffset);
        }

        if (pageFrameListener != null) {
            pageFrameListener.onWhiteboardPageFrame(pageFrame);
        }
        if (pageLayoutListener != null) {
            // The offset is passed unscaled and truncated to int.
            pageLayoutListener.onPageLayout((int) scrollOffset, scrollable, fabricViewWidth, fabricViewHeight, viewWidth, viewHeight);
        }
    }

    /**
     * loadDrawData is true when the page changes or the board is read-only. Only then are the
     * views cleared and refilled from the cache once the page is ready.
     */
    public final void showPage(final int pageId, String imgUrl, final int defaultColor, final float scrollValue, final WhiteBoardView.OnGotoPageListener listener) {
        if (imageView == null) return;
        boolean loadDrawData = false;
        if (currentPage != pageId || !editable) {
            loadDrawData = true;
        }
        currentPage = pageId;
        if (!editable) {
            // On a read-only board the page's cached draw data is dropped before it is reloaded.
            drawDataCacher.clearPageDrawData(pageId);//清除该页旧数据
        }
        // Page ids above WBConfig.WHITEBOARD_PID are whiteboard pages; all others are image pages.
        pageType = currentPage > WBConfig.WHITEBOARD_PID ? 1 : 2;
        if (TextUtils.isEmpty(imgUrl) || pageType == 1) {//如果页面图片地址为空或是白板页
            loading.set(false);
            contentHeight = viewHeight;
            contentWidth = viewWidth;
            imageView.setImageDrawable(new ColorDrawable(defaultColor));
            //适配屏幕
            fitPageToView(pageWidth, pageHeight);
            loadPageDrawData(loadDrawData, pageId);
            if (listener != null) {
                listener.success(scrollable);
            }
        } else {
            // loading stays true until ImageLoadCallback or loadPageDrawData resets it. Meanwhile
            // addPageDrawable and addImageDrawable cache incoming data without drawing it.
            loading.set(true);
            if (pendingTarget != null) {
                ImageLoader.clear(context, pendingTarget);
                pendingTarget = null;
            }
            // scrollValue, loadDrawData, pageId and listener take effect only when the image
            // result arrives.
            ImageLoader.load(context, imgUrl, WBConfig.hostGroup, new ImageLoadCallback(this, scrollValue, loadDrawData, pageId, listener));
        }
    }

    /**
     * Runs after a page is shown. With isSwitchPage it clears every layer and the undo/redo
     * status, then restores the page's strokes with their undo and redo lists, plus its image
     * objects, from the cache. With false it only clears loading. A missing or empty cache list
     * leaves its layer empty.
     */
    void loadPageDrawData(boolean isSwitchPage, int pageId) {
        if (isSwitchPage) {
            this.resetDrawState();
        }
        loading.set(false);

        if (drawDataCacher != null && isSwitchPage) {
            List<CDrawable> watchDrawDataList = drawDataCacher.getWhiteboardDrawData(pageId);
            List<CDrawable> undoListData = drawDataCacher.getUndoWhiteboardDrawData(pageId);
            List<CDrawable> redoListData = drawDataCacher.getRedoWhiteboardDrawData(pageId);
            if (watchDrawDataList != null && !watchDrawDataList.isEmpty()) {
                watchFabricView.setDrawData(watchDrawDataList, undoListData, redoListData);
                if (undoRedoHandler != null) {
                    undoRedoHandler.updateUndoStatus(watchFabricView.getUndoListSize() > 0);
                    undoRedoHandler.updateRedoStatus(watchFabricView.getRedoListSize() > 0);
                }
            }

            List<CDrawable> imageDrawList = drawDataCacher.getWhiteboardImageData(pageId);

            if (imageDrawList != null && !imageDrawList.isEmpty()) {
                imageFabricView.setFabricViewData(imageDrawList);
            }
        }
    }

    public final void setOnPageChangeListener(OnPageChangeListener listener) {
        if (drawCore != null) {
            drawCore.setOnPageChangeListener(listener);
        }
    }

    public final PageBean getCurrentPageInfo() {
        return drawCore.getCurrentPageInfo();
    }

    public final List<PageBean> getPageInfoList() {
        return drawCore.getPageInfoList();
    }

    public final PageBean getPageInfo(int pageId) {
        return drawCore.getPageInfo(pageId);
    }

    public final void addPages(List<PageBean> pageBeans, boolean clearPages, boolean replaceCurrPage) {
        drawCore.addPageDatas(pageBeans, clearPages, replaceCurrPage);
    }

    public final void setOnUndoableEditListener(OnUndoableEditListener listener) {
        if (undoRedoHandler != null) {
            undoRedoHandler.setOnUndoableEditListener(listener);
        }
    }

    public final void setOnRedoableEditListener(OnRedoableEditListener listener) {
        if (undoRedoHandler != null) {
            undoRedoHandler.setOnRedoableEditListener(listener);
        }
    }

    /**
     * The watch layer undoes even on a read-only board, but only an editable board moves the
     * drawable from the undo and drawn caches to the redo cache, sends it through drawCore and
     * refreshes both statuses.
     */
    public final void undo() {
        if (watchFabricView != null) {
            CDrawable drawable = watchFabricView.undo();
            if (drawable != null && drawDataCacher != null && editable) {
                drawDataCacher.removeUndoDrawDate(currentPage, drawable);
                drawDataCacher.addRedoDrawData(currentPage, drawable);
                drawDataCacher.removeDrawData(currentPage, drawable);

                drawCore.sendDrawData(currentPage, drawable);

                if (undoRedoHandler != null) {
                    undoRedoHandler.updateUndoStatus(watchFabricView.getUndoListSize() > 0);
                    undoRedoHandler.updateRedoStatus(watchFabricView.getRedoListSize() > 0);
                }
            }
        }
    }

    /**
     * Mirror of undo: the drawable returns to the undo and drawn caches and leaves the redo cache.
     */
    public final void redo() {
        if (watchFabricView != null) {
            CDrawable drawable = watchFabricView.redo();
            if (drawable != null && drawDataCacher != null && editable) {
                drawDataCacher.addUndoDrawData(currentPage, drawable);
                drawDataCacher.removeRedoDrawData(currentPage, drawable);
                drawDataCacher.addDrawData(currentPage, drawable);

                drawCore.sendDrawData(currentPage, drawable);

                if (undoRedoHandler != null) {
                    undoRedoHandler.updateUndoStatus(watchFabricView.getUndoListSize() > 0);
                    undoRedoHandler.updateRedoStatus(watchFabricView.getRedoListSize() > 0);
                }
            }
        }
    }

    /**
     * LayoutTask reads childView's size when it runs 100 ms later on the main handler; each call
     * posts its own task.
     */
    public final void refreshLayout() {
        HandlerUtils.getMainHandler().postDelayed(new LayoutTask(this), 100);
    }

    public final void startOperateListener(boolean need) {
        drawCore.startCallOperateListener(need);
    }

    public final void startCallOperateListener() {
        drawCore.startCallOperateListener();
    }

    public final void stopCallOperateListener() {
        drawCore.stopCallOperateListener();
    }

    public final void setOnWhiteboardOperateListener(OnWhiteboardOperateListener onWhiteboardOperateListener) {
        drawCore.setOnOperateListener(onWhiteboardOperateListener);
    }

    /**
     * Clears the layers and the current page's strokes and image objects from the cache. needStop
     * also sends the clear through drawCore. Both undo and redo end up disabled.
     */
    public final void clearPage(boolean needStop) {
        imageFabricView.clear();
        watchFabricView.clear();
        drawFabricView.clear();

        if (drawDataCacher != null) {
            drawDataCacher.clearPageDrawData(currentPage);//删除该页绘制数据
            drawDataCacher.clearPageImageData(currentPage);//删除该页图片对象数据
        }

        if (needStop) {
            drawCore.sendClearPage(currentPage);
        }

        if (undoRedoHandler != null) {
            undoRedoHandler.updateUndoStatus(false);
            undoRedoHandler.updateRedoStatus(false);
        }
    }

    public final boolean hasPageDrawData(int pageId) {
        return drawDataCacher != null && drawDataCacher.hasPageDrawData(pageId);
    }

    public final boolean hasCurrentPageDrawData() {
        return hasPageDrawData(currentPage);
    }

    /**
     * Unlike clearPage it leaves the cache untouched, so loadPageDrawData can refill the layers
     * afterwards.
     */
    public final void resetDrawState() {
        imageFabricView.clear();
        watchFabricView.clear();
        drawFabricView.clear();

        if (undoRedoHandler != null) {
            undoRedoHandler.updateUndoStatus(false);
            undoRedoHandler.updateRedoStatus(false);
        }
    }

    public final void recoverPageData(Object... args) {
        drawCore.recoverPageData(args);
    }

    /**
     * Empties the cache for every page, then clears the current page's layers without sending
     * anything.
     */
    public final void clearPageData() {
        if (drawDataCacher != null) {
            drawDataCacher.clear();
        }
        clearPage(false);
    }

    /**
     * Drops the page's cached strokes. If it is the displayed page and no image is loading, the
     * watch strokes are copied into a new list, wrapped in one hidden CDrawableGroup and sent
     * through drawCore after the layer is cleared. An empty layer sends nothing.
     */
    public final void refreshPage(int pageId) {
        if (drawDataCacher != null) {
            drawDataCacher.clearPageDrawData(pageId);
        }
        //刷新当前页处理
        if (currentPage == pageId && !loading.get()) {
            List<CDrawable> list = watchFabricView.getDrawableList();
            CDrawableGroup drawGroup = null;
            if (!list.isEmpty()) {
                List<CDrawable> cList = new ArrayList<CDrawable>(list);
                drawGroup = new CDrawableGroup(cList);
                drawGroup.setIsShow(false);//设置为不可见的
            }
            watchFabricView.clear();//清除当前画布中的显示

            if (drawGroup != null) {
                drawCore.sendDrawData(pageId, drawGroup);
            }
        }
    }

    public final void refreshCurrentPage() {
        refreshPage(currentPage);
    }

    public final void scrollYTo(int y) {
        if (scrollable && drawCore != null) {
            drawCore.yScrollTo(y);
        }
    }

    public final boolean gotoPageAt(int pageId, int step, float scrollY) {
        return drawCore.gotoPage(pageId, step, scrollY);
    }

    public final void resetGesture() {
        if(touchHandler != null){
            touchHandler.hideEditor();
        }
    }

    /**
     * Cancels any pending load, empties the cache and the layers, and releases and clears
     * drawCore. Listeners, pageType and context are kept, and the undo/redo handler is only reset.
     */
    public final void release() {
        if (pendingTarget != null) {
            ImageLoader.clear(context, pendingTarget);
            pendingTarget = null;
        }

        clearPageData();
        if (drawCore != null) {
            drawCore.release();
        }
        ViewGroup.LayoutParams layoutParams;

        if (drawCore != null) {
            drawCore.clear();
        }
        contentHeight = 0;
        contentWidth = 0;
        layoutParams = imageView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        if (undoRedoHandler != null) {
            undoRedoHandler.reset();
        }
    }

    /**
     * Also releases the text handler, drops the layout listeners and sets pageType to -1, so
     * fitPageToView returns early. The undo/redo handler is released and the context dropped, and
     * drawCore is released but not cleared.
     */
    public final void destroy() {
        if (pendingTarget != null) {
            ImageLoader.clear(context, pendingTarget);
            pendingTarget = null;
        }
        if (touchHandler != null) {
            touchHandler.release();
        }

        clearPageData();
        pageFrameListener = null;
        pageLayoutListener = null;
        if (drawCore != null) {
            drawCore.release();
        }

        ViewGroup.LayoutParams layoutParams;

        contentHeight = 0;
        contentWidth = 0;
        pageType = -1;
        layoutParams = imageView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        if (undoRedoHandler != null) {
            undoRedoHandler.release();
        }
        context = null;
    }

    /**
     * Caches the drawable when the board is editable or an image is loading, and draws it only on
     * the displayed page once loading is false. For example, data for another page on an idle
     * read-only board is neither cached nor drawn.
     */
    public final void addPageDrawable(int pageId, CDrawable drawable) {
        if (drawDataCacher != null && (editable || loading.get())) {
            drawDataCacher.addDrawData(pageId, drawable);
        }
        //增加到当前页面
        if (this.currentPage == pageId && !loading.get()) {
            watchFabricView.addDrawable(drawable);
        }
    }

    /**
     * Same rules as addPageDrawable, applied to the image layer and the image cache.
     */
    public final void addImageDrawable(int pageId, CDrawable drawable) {
        if (drawDataCacher != null && (editable || loading.get())) {
            drawDataCacher.addImageData(pageId, drawable);
        }

        if (this.currentPage == pageId && !loading.get()) {
            imageFabricView.addDrawable(drawable);
        }
    }

    public final boolean nextPage() {
        return drawCore.nextPage();
    }

    public final boolean prePage() {
        return drawCore.prePage();
    }

    public final float getScaleRatio() {
        return scaleRatio;
    }

    /**
     * offset is unscaled; the target is offset * scaleRatio, e.g. 400 * 0.5 = 200 px. A ScrollTask
     * carrying left is posted 100 ms later only when childView is not already there.
     */
    public final void scrollToOffset(float left, float offset) {
        scrollOffset = offset;
        int y = (int) (scrollOffset * scaleRatio);
        if (childView.getScrollY() != y) {
            HandlerUtils.getMainHandler().postDelayed(new ScrollTask(this, left, y), 100);
        }

    }

    public final void setOnPageLayoutListener(OnPageLayoutListener listener) {
        pageLayoutListener = listener;
    }

    public final void addWhiteboard(int pid) {
        drawCore.addWhiteBoard(pid);
    }

    public final void addWhiteboard(int pid, boolean visible) {
        drawCore.addWhiteBoard(pid, visible);
    }

    public final boolean gotoPage(int pageId) {
        return drawCore.gotoPage(pageId, -1);
    }

    /**
     * watchDrawData must not be null, and the image layer is left alone. Data is set when there
     * are strokes or redo entries, so a page with only undone strokes still gets its redo list
     * back.
     */
    public final void restoreDrawData(List<CDrawable> watchDrawData, List<CDrawable> undoDrawData, List<CDrawable> redoDrawData) {
        drawFabricView.clear();
        watchFabricView.clear();

        if (watchDrawData.size() > 0 || (redoDrawData != null && redoDrawData.size() > 0)) {
            watchFabricView.setDrawData(watchDrawData, undoDrawData, redoDrawData);
        }
        if (undoRedoHandler != null) {
            undoRedoHandler.updateUndoStatus(watchFabricView.getUndoListSize() > 0);
            undoRedoHandler.updateRedoStatus(watchFabricView.getRedoListSize() > 0);
        }
    }

    public final void addImageToCurrentPage(String url, boolean addMode) {
        drawCore.addImageToCurrentPage(url, addMode);
    }

    /**
     * Ignored unless editable. The drawable goes onto the watch layer's undo stack and into the
     * page's drawn and undo caches, then through drawCore; only the undo status is refreshed here.
     */
    public final void addDrawable(CDrawable drawable) {
        if (watchFabricView == null || drawable == null || drawDataCacher == null || !editable) {
            return;
        }
        watchFabricView.addUndoableDrawable(drawable);
        drawDataCacher.addDrawData(currentPage, drawable);
        drawDataCacher.addUndoDrawData(currentPage, drawable);

        drawCore.sendDrawData(currentPage, drawable);

        if (undoRedoHandler != null) {
            undoRedoHandler.updateUndoStatus(watchFabricView.getUndoListSize() > 0);
        }
    }

    /**
     * Groups the watch strokes inside bound. The group is one undo entry and is sent whole, while
     * each member is cached separately as drawn data.
     */
    public final void commitDrawGroup(RectF bound) {
        if (watchFabricView != null) {
            CDrawableGroup drawGroup = watchFabricView.createDrawableGroup(bound);
            if (drawGroup != null && drawDataCacher != null && editable) {
                drawDataCacher.addUndoDrawData(currentPage, drawGroup);
                List<CDrawable> drawableList = drawGroup.getDrawablesList();
                for (CDrawable drawable : drawableList) {
                    drawDataCacher.addDrawData(currentPage, drawable);
                }

                drawCore.sendDrawData(currentPage, drawGroup);
                if (undoRedoHandler != null) {
                    undoRedoHandler.updateUndoStatus(watchFabricView.getUndoListSize() > 0);
                    undoRedoHandler.updateRedoStatus(watchFabricView.getRedoListSize() > 0);
                }
            }
        }
    }

    public final void addPageDatas(int pid, List<PageBean> pageBeans) {
        drawCore.addPageDatas(pid, pageBeans);
    }

    public final void setOnLoadImageErrorListener(OnLoadImageErrorListener listener) {
        drawCore.setOnLoadImageErrorListener(listener);
    }

    public final void setPlaceholder(Drawable drawable) {
        this.placeholder = drawable;
    }

    public final WhiteBoardView getWhiteBoardView() {
        return whiteBoardView;
    }

    public final void setOnWhiteboardPageFrameListener(OnWhiteboardPageFrameListener onWhiteboardPageFrameListener) {
        pageFrameListener = onWhiteboardPageFrameListener;
    }

    public final boolean hasDrawData() {
        return hasImageDrawData();
    }

    public final boolean hasImageDrawData() {
        return imageFabricView.getDrawDataSize() > 0;
    }

    /**
     * Moves 100 px up, floored at 0 (e.g. scrollY 60 gives 0), stores the offset unscaled and
     * gives drawCore the pixel position.
     */
    public final void scrollUp() {
        if(scrollable){
            float y = childView.getScrollY() - 100;
            if (y <= 0) {
                y = 0;
            }
            this.scrollToOffset(0, y / scaleRatio);
            drawCore.yScrollTo(y);
        }
    }

    /**
     * Capped at the layer height minus the view height, e.g. 1162 - 600 = 562.
     */
    public final void scrollDown() {
        if(scrollable){
            float y = childView.getScrollY() + 100;
            if (y >= WBConfig.fabricViewHeight - viewHeight) {
                y = WBConfig.fabricViewHeight - viewHeight;
            }
            this.scrollToOffset(0, y / scaleRatio);
            drawCore.yScrollTo(y);
        }
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Consumes only taps. A DOWN on a screen edge is refused and any other DOWN records the point.
     * An UP within touchSlop on both axes of a clickable view requests focus if possible, then
     * clicks the view and its parent. UP does nothing when the draw type is 5; every other action
     * returns false.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handle = false;
        final float x = event.getX();
        final float y = event.getY();
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                downY = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                float dx = Math.abs(downX - x);
                float dy = Math.abs(downY - y);
                int drawType = drawFabricView.getDrawType();
                if (drawType != 5) {
                    resetGesture();
                    if (whiteBoardView.isClickable() && dx <= touchSlop && dy <= touchSlop) {
                        if (whiteBoardView.isFocusable() && whiteBoardView.isFocusableInTouchMode() && !whiteBoardView.isFocused()) {
                            whiteBoardView.requestFocus();
                        }
                        whiteBoardView.performClick();
                        ViewGroup vg = (ViewGroup) whiteBoardView.getParent();
                        if (vg != null) {
                            vg.performClick();//顺带着通知外部
                        }
                        handle = true;
                    }
                }
                return handle;
            }
        }
        return false;
    }

    /**
     * Gesture events go to the TextPresenter; the result is false when it is absent.
     */
    public final boolean onGestureEvent(MotionEvent event) {
        return touchHandler != null && touchHandler.onTouchEvent(event);
    }

    public final int getCurrentPageIndex() {
        return  drawCore.getCurrentPageIndex();
    }

    public final int getTotalPage() {
    return  drawCore.getTotalPage();
}
}
