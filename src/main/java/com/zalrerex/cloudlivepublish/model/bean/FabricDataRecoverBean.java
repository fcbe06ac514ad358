/*
 * Collects page state in one serializable object: the ordered list of pages that were drawn on,
 * the current page, and each page's whiteboard id and scroll offset. Pages enter the list through
 * addCurrentPageId and leave it through removePid. The two maps are filled on their own and read
 * through their getters.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FabricDataRecoverBean implements Serializable, Cloneable {
    private static final long serialVersionUID = -3893960293318801656L;
    /**
     * Keeps insertion order with no duplicates, because addCurrentPageId checks contains before
     * adding.
     */
    private List<Integer> drawPageIdList = new ArrayList<>();
    /**
     * Sorted by page id. addWhiteboardPid keeps the first id stored for a page and ignores later
     * ones.
     */
    private Map<Integer, Integer> whiteboardMap = new TreeMap<>();
    private Map<Integer, Float> scrollYMap = new HashMap<>();
    private int currentPageId;
    private String docUrl;


    /**
     * The current page is updated on every call, even when the page is already in the list.
     */
    public void addCurrentPageId(int pageId) {
        this.currentPageId = pageId;
        if (!drawPageIdList.contains(pageId)) {
            drawPageIdList.add(pageId);
        }
    }

    public void addDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    public void addScrlloY(int pageId,float scrollY){
        scrollYMap.put(pageId, scrollY);
    }

    public void addWhiteboardPid(int pageId, int wbPid) {
        if (!whiteboardMap.containsKey(pageId)) {
            whiteboardMap.put(pageId, wbPid);
        }
    }

    /**
     * This is a shallow copy: the clone shares the same list and maps with the original, so a
     * change made through one shows in the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean containPageId(int pageId) {
        return drawPageIdList == null? false: drawPageIdList.contains(pageId);
    }

    public String getDocUrl() {
        return docUrl;
    }

    public Map<Integer, Float> getScrollYMap() {
        return scrollYMap;
    }

    public Map<Integer, Integer> getWhiteboardMap() {
        return whiteboardMap;
    }

    public void removePid(int fileId) {
        if (drawPageIdList != null) {
            Iterator<Integer> iterator = drawPageIdList.iterator();
            while (iterator.hasNext()) {
                // next() is unboxed to int, so values are compared rather than Integer references.
                // One removal is enough because the list holds no duplicates. currentPageId and
                // both maps are left unchanged.
                if (iterator.next() == fileId) {
                    iterator.remove();
                    return;
                }
            }
        }
    }
}
