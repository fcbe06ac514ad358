/*
 * Whiteboard view that offers page, drawing, scroll and listener controls, each handed to the
 * inherited presenter. Most methods forward their arguments as they are. The exceptions translate
 * them: gotoPage by position looks up the page id in the list, and gotoPage with a step turns a
 * step counted from 1 into one counted from 0. The scroll flag gates only scrollUp and scrollDown.
 * setIsDraw sets both the presenter's edit state and the fabric view's enabled state.
 */
package com.zalrerex.whiteboard.view;

import android.content.Context;

import com.zalrerex.cloudlivepublish.LocalUrlTransformationImpl;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.listener.OnPageChangeListener;
import com.zalrerex.whiteboard.listener.OnPageLayoutListener;
import com.zalrerex.whiteboard.listener.OnRedoableEditListener;
import com.zalrerex.whiteboard.listener.OnUndoableEditListener;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.model.PageBean;

import java.util.List;
import java.util.Map;

/**
 * 主讲端白板视图：页、绘制与发送的入口
 */
public class CloudWhiteBoardView extends WhiteBoardView {
    private LocalUrlTransformationImpl urlTransformation;
    /**
     * Starts true, so scrollUp and scrollDown work until setScroll(false).
     */
    private boolean scroll = true;

    public CloudWhiteBoardView(Context context) {
        super(context);
    }

    /**
     * A drawing from elsewhere; it shows when its page is shown.
     */
    public void addDrawData(int pageId, CDrawable drawable) {
        presenter.addPageDrawable(pageId, drawable);
    }

    /**
     * Clears the drawings of the current page and keeps its images.
     */
    public void clearPageDraw() {
        // Handled by refreshCurrentPage, not by a clear call, so images survive; clearPage passes
        // true to presenter.clearPage instead.
        presenter.refreshCurrentPage();
    }

    public void clearPage() {
        presenter.clearPage(true);
    }

    public boolean hasPageImages() {
        return presenter.hasImageDrawData();
    }

    /**
     * reset forwards to presenter.release and release to presenter.destroy, so these names don't
     * match the presenter's own.
     */
    public void reset() {
        presenter.release();
    }

    public void release() {
        presenter.destroy();
    }

    public void addPageDatas(int pageId, List<PageBean> pageBeans) {
        presenter.addPageDatas(pageId, pageBeans);
    }

    public void addPageDatas(List<PageBean> pageBeans, boolean clearPages, boolean replaceCurrPage) {
        presenter.addPages(pageBeans, clearPages, replaceCurrPage);
    }

    public void addWhiteBoard(int pageId, boolean visible) {
        presenter.addWhiteboard(pageId, visible);
    }

    public void recoverPageData(List<PageBean> pageBeans, Map<Integer, Float> scrollYMap, int lastWhiteboardPid) {
        presenter.recoverPageData(pageBeans, scrollYMap, lastWhiteboardPid);
    }

    /**
     * @param position index in the page list
     */
    public boolean gotoPage(int position) {
        List<PageBean> pages = presenter.getPageInfoList();
        // Bounds come first, so a negative or too large position returns false without calling the
        // presenter. E.g. position 2 with three pages goes to the id of the third page.
        return position >= 0 && position < pages.size() && presenter.gotoPage(pages.get(position).getPid());
    }

    /**
     * @param step counted from 1, as page commands carry it
     */
    public boolean gotoPage(int pageId, int step, float scrollY) {
        // E.g. step 1 becomes 0, the first image; a step of 0 becomes -1 and is passed on
        // unchanged.
        return presenter.gotoPageAt(pageId, step - 1, scrollY);
    }

    public boolean nextPage() {
        return presenter.nextPage();
    }

    public boolean prePage() {
        return presenter.prePage();
    }

    public int getCurrentPage() {
        return presenter.getCurrentPageIndex();
    }

    public int getTotalPage() {
        return presenter.getTotalPage();
    }

    public List<PageBean> getPageInfoList() {
        return presenter.getPageInfoList();
    }

    /**
     * The page with that id, or null.
     */
    public PageBean getPageInfo(int pageId) {
        return presenter.getPageInfo(pageId);
    }

    public void scrollUp() {
        // Does nothing while scroll is false.
        if (scroll) presenter.scrollUp();
    }

    public void scrollDown() {
        if (scroll) presenter.scrollDown();
    }

    /**
     * @param offset in page units
     */
    public void setScrollOffset(int offset) {
        // x is always 0, and the scroll flag is not checked here.
        presenter.scrollToOffset(0, offset);
    }

    /**
     * Whether scrollUp and scrollDown move the page.
     */
    public void setScroll(boolean scroll) {
        this.scroll = scroll;
    }

    public void setIsDraw(boolean isDraw) {
        presenter.setEditable(isDraw);
        // Enabled state follows isDraw along with the presenter's editable state, so the two are
        // changed together.
        getDrawFabricView().setEnabled(isDraw);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        presenter.setOnPageChangeListener(listener);
    }

    public void setOnPageLayoutListener(OnPageLayoutListener listener) {
        presenter.setOnPageLayoutListener(listener);
    }

    public void setOnRedoableEditListener(OnRedoableEditListener listener) {
        presenter.setOnRedoableEditListener(listener);
    }

    public void setOnUndoableEditListener(OnUndoableEditListener listener) {
        presenter.setOnUndoableEditListener(listener);
    }

    public void setOnOperateListener(OnWhiteboardOperateListener listener) {
        presenter.setOnWhiteboardOperateListener(listener);
    }

    public void setUrlTransformation(LocalUrlTransformationImpl urlTransformation) {
        this.urlTransformation = urlTransformation;
    }

    public void startCallOperateListener() {
        presenter.startCallOperateListener();
    }

    public void stopCallOperateListener() {
        presenter.stopCallOperateListener();
    }
}
