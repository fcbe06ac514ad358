package com.zalrerex.whiteboard.presenter.draw;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.listener.OnLoadImageErrorListener;
import com.zalrerex.whiteboard.listener.OnPageChangeListener;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.model.DrawDataCacher;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.presenter.WhiteboardPresenter;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 白板页与指令核心：页列表、当前页与步、滚动位置；本地操作在开启时交给操作监听器发送
 */
public class DrawWhiteboardCore {
    private WhiteboardPresenter presenter;
    private DrawDataCacher drawDataCacher;
    private final List<PageBean> pages = new ArrayList<>();
    private int currentIndex = -1;
    private int currentStep = 0;
    // scroll of the current page in page units
    private float scrollY = 0;
    private boolean callOperate = false;
    private OnWhiteboardOperateListener operateListener;
    private OnPageChangeListener pageChangeListener;
    private OnLoadImageErrorListener loadImageErrorListener;

    private final WhiteBoardView.OnGotoPageListener gotoPageListener = new WhiteBoardView.OnGotoPageListener() {
        @Override
        public void success(boolean scrollable) {
        }

        @Override
        public void failure(String msg, String url) {
            if (loadImageErrorListener != null) {
                loadImageErrorListener.onLoadImageError(url, msg);
            }
        }
    };

    public DrawWhiteboardCore(Context context, WhiteboardPresenter presenter, DrawDataCacher drawDataCacher) {
        this.presenter = presenter;
        this.drawDataCacher = drawDataCacher;
    }

    public void sendDrawData(int pageId, CDrawable drawable) {
        if (callOperate && operateListener != null) {
            operateListener.addDrawData(pageId, drawable);
        }
    }

    public void sendClearPage(int pageId) {
        if (callOperate && operateListener != null) {
            operateListener.clearPage(pageId);
        }
    }

    private int indexOf(int pageId) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getPid() == pageId) return i;
        }
        return -1;
    }

    private int nextDocPid() {
        int pid = 0;
        for (PageBean page : pages) {
            if (page.getPid() <= WBConfig.WHITEBOARD_PID) pid = Math.max(pid, page.getPid());
        }
        return pid + 1;
    }

    public boolean gotoPage(int pageId, int step) {
        return gotoPage(pageId, step, 0);
    }

    /**
     * Shows the page at the given step (clamped to its images; -1 is the first) and scroll, in
     * page units, then hands the change on.
     */
    public boolean gotoPage(int pageId, int step, float scrollY) {
        int index = indexOf(pageId);
        if (index < 0) {
            return false;
        }
        PageBean page = pages.get(index);
        List<String> urls = page.getDocUrlList();
        int stepId = urls == null || urls.isEmpty() ? 0 : Math.max(0, Math.min(step, urls.size() - 1));
        currentIndex = index;
        currentStep = stepId;
        this.scrollY = scrollY;
        presenter.showPage(pageId, urls == null || urls.isEmpty() ? null : urls.get(stepId), page.getColor(), scrollY, gotoPageListener);
        sendPage(false);
        if (pageChangeListener != null) {
            pageChangeListener.onPageChange(index, pages.size());
        }
        return true;
    }

    private void sendPage(boolean force) {
        PageBean page = getCurrentPageInfo();
        if (callOperate && operateListener != null && page != null) {
            operateListener.gotoPage(page, currentStep, force, scrollY * WBConfig.cmdDrawRatio, presenter.getScaleRatio());
        }
    }

    public boolean nextPage() {
        return currentIndex + 1 < pages.size() && gotoPage(pages.get(currentIndex + 1).getPid(), -1);
    }

    public boolean prePage() {
        return currentIndex > 0 && gotoPage(pages.get(currentIndex - 1).getPid(), -1);
    }

    public int getCurrentPageIndex() {
        return currentIndex;
    }

    public int getTotalPage() {
        return pages.size();
    }

    public PageBean getCurrentPageInfo() {
        return currentIndex < 0 || currentIndex >= pages.size() ? null : pages.get(currentIndex);
    }

    public PageBean getPageInfo(int pageId) {
        int index = indexOf(pageId);
        return index < 0 ? null : pages.get(index);
    }

    public List<PageBean> getPageInfoList() {
        return pages;
    }

    /**
     * Adds document pages with ids from pageId on; the first page shows when none is shown.
     */
    public void addPageDatas(int pageId, List<PageBean> pageBeans) {
        if (pageBeans == null || pageBeans.isEmpty()) return;
        for (int i = 0; i < pageBeans.size(); i++) {
            pageBeans.get(i).setPid(pageId + i);
        }
        pages.addAll(pageBeans);
        if (currentIndex < 0) {
            gotoPage(pageBeans.get(0).getPid(), -1);
        }
    }

    /**
     * Pages without an id get the next document ids. clearPages drops the pages there were;
     * replaceCurrPage, or no page left to show, shows the first new page.
     */
    public void addPageDatas(List<PageBean> pageBeans, boolean clearPages, boolean replaceCurrPage) {
        if (clearPages) {
            clear();
        }
        if (pageBeans == null || pageBeans.isEmpty()) return;
        addWithIds(pageBeans);
        if (replaceCurrPage || currentIndex < 0) {
            gotoPage(pageBeans.get(0).getPid(), -1);
        }
    }

    public void addWhiteBoard(int pageId) {
        addWhiteBoard(pageId, false);
    }

    /**
     * Adds a white whiteboard page; it shows when visible or when no page is shown.
     */
    public void addWhiteBoard(int pageId, boolean visible) {
        if (indexOf(pageId) < 0) {
            PageBean page = new PageBean(null, null, null, Color.WHITE);
            page.setPid(pageId);
            pages.add(page);
            if (callOperate && operateListener != null) {
                operateListener.addWhiteBoard(1, pages.size() - 1);
            }
        }
        if (visible || currentIndex < 0) {
            gotoPage(pageId, -1);
        }
    }

    /**
     * args: the pages, in order, that replace the current ones; pages without an id get the next
     * document ids.
     */
    @SuppressWarnings("unchecked")
    public void recoverPageData(Object[] args) {
        clear();
        if (args != null && args.length > 0 && args[0] != null) {
            addWithIds((List<PageBean>) args[0]);
        }
    }

    /** Adds the pages at the end; those without an id get the next document ids. */
    private void addWithIds(List<PageBean> pageBeans) {
        for (PageBean page : pageBeans) {
            if (page.getPid() == 0) page.setPid(nextDocPid());
            pages.add(page);
        }
    }

    /**
     * The image becomes the background of the current page, or with addMode a new page after it.
     */
    public void addImageToCurrentPage(String url, boolean addMode) {
        PageBean current = getCurrentPageInfo();
        if (current == null || TextUtils.isEmpty(url)) return;
        PageBean page = new PageBean(Collections.singletonList(url), null, null, current.getColor());
        if (addMode) {
            page.setPid(nextDocPid());
            pages.add(currentIndex + 1, page);
        } else {
            page.setPid(current.getPid());
            pages.set(currentIndex, page);
        }
        gotoPage(page.getPid(), 0);
    }

    /**
     * @param y scroll of the current page in pixels
     */
    public void yScrollTo(float y) {
        scrollY = y / WBConfig.cmdDrawRatio;
        sendPage(false);
    }

    public void setOnLoadImageErrorListener(OnLoadImageErrorListener listener) {
        loadImageErrorListener = listener;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnOperateListener(OnWhiteboardOperateListener listener) {
        operateListener = listener;
    }

    public void startCallOperateListener() {
        startCallOperateListener(true);
    }

    /**
     * @param need also hand on the current page, so that others show it
     */
    public void startCallOperateListener(boolean need) {
        callOperate = true;
        if (need) {
            sendPage(true);
        }
    }

    public void stopCallOperateListener() {
        callOperate = false;
    }

    /**
     * Stops handing operations on.
     */
    public void release() {
        callOperate = false;
    }

    /**
     * Drops the pages and their drawings.
     */
    public void clear() {
        drawDataCacher.clear();
        pages.clear();
        currentIndex = -1;
        currentStep = 0;
        scrollY = 0;
    }
}
