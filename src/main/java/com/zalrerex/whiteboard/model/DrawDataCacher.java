/*
 * Keeps four lists of drawables for each page: drawn, undo, redo and images. Each list lives in
 * its own map keyed by page id. Writes go through page, which creates a page's list on first use,
 * so adding and removing never meet null. The getters return the map entry directly, so they give
 * null for a page never written and the live list otherwise, and changes made through that list
 * change the cache. Groups are split into their members when drawn or removed, so the drawn list
 * holds single drawables, while undo, redo and image lists store exactly what is passed.
 * clearPageDrawData keeps a page's images; clear drops all four maps.
 */
package com.zalrerex.whiteboard.model;

import android.text.TextUtils;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CDrawableGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各页绘制数据缓存：绘制、撤销、重做与图片列表，按页 id 保存
 */
public class DrawDataCacher {
    private final Map<Integer, List<CDrawable>> drawData = new HashMap<>();
    private final Map<Integer, List<CDrawable>> undoData = new HashMap<>();
    private final Map<Integer, List<CDrawable>> redoData = new HashMap<>();
    private final Map<Integer, List<CDrawable>> imageData = new HashMap<>();

    /**
     * Stores an empty list before returning it, so even a removal on an unseen page leaves an
     * empty entry behind.
     */
    private static List<CDrawable> page(Map<Integer, List<CDrawable>> data, int pageId) {
        List<CDrawable> list = data.get(pageId);
        if (list == null) {
            list = new ArrayList<>();
            data.put(pageId, list);
        }
        return list;
    }

    /**
     * A group is kept in the page data as its members.
     */
    private static List<CDrawable> members(CDrawable drawable) {
        // A non-group becomes a one-item list, so addDrawData and removeDrawData handle both cases
        // with the same loop or removeAll.
        return drawable instanceof CDrawableGroup ? ((CDrawableGroup) drawable).getDrawablesList()
                : Collections.singletonList(drawable);
    }

    public void clear() {
        drawData.clear();
        undoData.clear();
        redoData.clear();
        imageData.clear();
    }

    /**
     * Images stay, so a page cleared of drawings still shows its images.
     */
    public void clearPageDrawData(int pageId) {
        drawData.remove(pageId);
        undoData.remove(pageId);
        redoData.remove(pageId);
    }

    public void clearPageImageData(int pageId) {
        imageData.remove(pageId);
    }

    /**
     * False both for a page never written and for one whose drawn list was emptied.
     */
    public boolean hasPageDrawData(int pageId) {
        List<CDrawable> list = drawData.get(pageId);
        return list != null && !list.isEmpty();
    }

    public List<CDrawable> getWhiteboardDrawData(int pageId) {
        return drawData.get(pageId);
    }

    public List<CDrawable> getUndoWhiteboardDrawData(int pageId) {
        return undoData.get(pageId);
    }

    public List<CDrawable> getRedoWhiteboardDrawData(int pageId) {
        return redoData.get(pageId);
    }

    public List<CDrawable> getWhiteboardImageData(int pageId) {
        return imageData.get(pageId);
    }

    /**
     * A drawable replaces the one with the same id, as a drawing sent again does.
     */
    public void addDrawData(int pageId, CDrawable drawable) {
        List<CDrawable> list = page(drawData, pageId);
        for (CDrawable member : members(drawable)) {
            // Scans backwards so that removing index i doesn't shift entries still to be checked,
            // and a member with an empty id removes nothing. E.g. [a1, b2] plus a new a1 gives
            // [b2, a1].
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!TextUtils.isEmpty(member.getId()) && member.getId().equals(list.get(i).getId())) {
                    list.remove(i);
                }
            }
            // Appended after its duplicates are gone, so a redrawn item moves to the end of the
            // drawing order.
            list.add(member);
        }
    }

    public void removeDrawData(int pageId, CDrawable drawable) {
        // removeAll matches by equals, so every list entry equal to a member of the group leaves.
        page(drawData, pageId).removeAll(members(drawable));
    }

    public void addImageData(int pageId, CDrawable drawable) {
        page(imageData, pageId).add(drawable);
    }

    public void addUndoDrawData(int pageId, CDrawable drawable) {
        page(undoData, pageId).add(drawable);
    }

    /**
     * List.remove drops only the first entry equal to the drawable.
     */
    public void removeUndoDrawDate(int pageId, CDrawable drawable) {
        page(undoData, pageId).remove(drawable);
    }

    public void addRedoDrawData(int pageId, CDrawable drawable) {
        page(redoData, pageId).add(drawable);
    }

    public void removeRedoDrawData(int pageId, CDrawable drawable) {
        page(redoData, pageId).remove(drawable);
    }
}
