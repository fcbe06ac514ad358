package com.zalrerex.whiteboard.listener;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.model.PageBean;

/**
 * Local whiteboard operations, handed on for sending while the operate listener is started.
 */
public interface OnWhiteboardOperateListener {
    void addDrawData(int pid, CDrawable drawable);

    void addWhiteBoard(int pageType, int currentPageIndex);

    void clearPPT(int currentPageIndex, int pptPageIndex);

    void clearPage(int currentPageIndex);

    void gotoPage(PageBean pageBean, int stepId, boolean force, float scrollY, float scale);
}
