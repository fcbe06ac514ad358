/*
 * Declares the presenter behind the teacher's whiteboard view. It loads pages from documents or
 * adds blank boards, then handles paging, undo and redo, scrolling, pen settings and the page and
 * edit listeners. startSendOperateCommand and stopSendOperateCommand bracket the period in which
 * drawing operations are sent to the class.
 */
package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.whiteboard.listener.OnPageChangeListener;
import com.zalrerex.whiteboard.listener.OnPageLayoutListener;
import com.zalrerex.whiteboard.listener.OnRedoableEditListener;
import com.zalrerex.whiteboard.listener.OnUndoableEditListener;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;

import java.util.List;

/**
 * The teacher's whiteboard.
 */
public interface IWhiteBoard {

    /**
     * The whiteboard view's pages, tools and edits, and the sending of its operations to the
     * class.
     */
    interface WhiteBoardPresenter {
        void setWhiteboardView(CloudWhiteBoardView whiteboardView);

        /**
         * There are three ways to load pages: by document id with its page list, from a loaded
         * document detail, or from a plain page list. The flags say whether to reset the drawable
         * group and whether the pages come from a CDN.
         */
        void addPageDatas(int docId, List<PageBean> docList);

        void addPageDatas(DocDetailBean docDetailBean, boolean isResetDrawableGroup, boolean isCDN);

        void addPageDatas(List<PageBean> beanList, boolean isCDN);

        /**
         * Adds a blank board page for pid. The two-argument form also says whether to scroll to
         * it.
         */
        void addWhiteBoard(int pid);

        void addWhiteBoard(int pid, boolean isScrollToWhite);

        void cleanPage();

        void destroy();

        void reset();

        int getCurrentPage();

        int getTotalPage();

        List<PageBean> getPageInfoList();

        boolean gotoPage(int pageIndex);

        boolean nextPage();

        boolean prePage();

        void undoDrawable();

        void redoDrawable();

        void scrollUp();

        void scrollDown();

        void setScrollOffset(int scrollOffset);

        void setScrollable(boolean flag);

        /**
         * The draw type, paint colour, stroke size and text size are each exposed as an int getter
         * and setter pair.
         */
        int getDrawType();

        void setDrawType(int type);

        int getPaintColor();

        void setPaintColor(int color);

        int getStrokeSize();

        void setStrokeSize(int size);

        int getTextSize();

        void setTextSize(int size);

        void setIsDraw(boolean isDraw);

        void setOnPageChangeListener(OnPageChangeListener listener);

        void setOnPageLayoutListener(OnPageLayoutListener listener);

        void setOnRedoableEditListener(OnRedoableEditListener listener);

        void setOnUndoableEditListener(OnUndoableEditListener listener);

        void startSendOperateCommand();

        void stopSendOperateCommand();
    }
}
