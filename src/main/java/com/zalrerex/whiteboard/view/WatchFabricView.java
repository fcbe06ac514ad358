/*
 * Holds the committed drawables of a page and draws them in list order at scaleRatio. It also
 * keeps undo and redo stacks whose entries are single drawables or groups. addDrawable replaces
 * any drawable that has the same id, and addUndoableDrawable also pushes the entry onto the undo
 * stack. undo hides the top entry and removes its members from the drawn list, and redo reverses
 * that, with members expands a group so both cases are handled alike. createDrawableGroup merges
 * the drawables inside a bound into one undo entry, so a single undo takes them all back.
 */
package com.zalrerex.whiteboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CDrawableGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 展示画布：页上已完成的绘制对象，带撤销/重做列表
 */
public class WatchFabricView extends View {
    /**
     * Drawn in order, so later entries paint over earlier ones.
     */
    private final List<CDrawable> drawableList = new ArrayList<>();
    /**
     * Entries in the order they were added; the last is undone first.
     */
    private final List<CDrawable> undoList = new ArrayList<>();
    /**
     * Entries in the order they were undone; the last is redone first.
     */
    private final List<CDrawable> redoList = new ArrayList<>();
    private float scaleRatio = 1f;

    public WatchFabricView(Context context) {
        super(context);
    }

    /**
     * Expands a group into its drawables and wraps anything else in a one-element list, so undo
     * and redo can remove or add either kind the same way.
     */
    private static List<CDrawable> members(CDrawable drawable) {
        return drawable instanceof CDrawableGroup ? ((CDrawableGroup) drawable).getDrawablesList()
                : Collections.singletonList(drawable);
    }

    public void setScaleRatio(float scaleRatio) {
        this.scaleRatio = scaleRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (CDrawable drawable : drawableList) {
            drawable.setScaleRatio(scaleRatio);
            drawable.draw(canvas);
        }
    }

    public void clear() {
        drawableList.clear();
        undoList.clear();
        redoList.clear();
        invalidate();
    }

    /**
     * The list drawn, live.
     */
    public List<CDrawable> getDrawableList() {
        // Changes made through the returned list alter what is drawn, but nothing here calls
        // invalidate for them.
        return drawableList;
    }

    /**
     * A drawable takes the place of the one with its id; a hidden one only removes it.
     */
    public void addDrawable(CDrawable drawable) {
        // Walks backwards so that removing index i does not skip the next element. Every match is
        // removed, and drawables with an empty id are never matched.
        for (int i = drawableList.size() - 1; i >= 0; i--) {
            String id = drawableList.get(i).getId();
            if (!TextUtils.isEmpty(id) && id.equals(drawable.getId())) {
                drawableList.remove(i);
            }
        }
        // A hidden drawable is not added back, so sending one with an existing id acts as a
        // deletion.
        if (drawable.isShow()) {
            drawableList.add(drawable);
        }
        invalidate();
    }

    public void addUndoableDrawable(CDrawable drawable) {
        // Pushes the entry after adding it; the redo list is left as it is.
        addDrawable(drawable);
        undoList.add(drawable);
    }

    public void setDrawData(List<CDrawable> drawData, List<CDrawable> undoData, List<CDrawable> redoData) {
        // A null drawData makes addAll throw; null undoData or redoData just leaves that list
        // empty.
        setFabricViewData(drawData);
        undoList.clear();
        redoList.clear();
        if (undoData != null) undoList.addAll(undoData);
        if (redoData != null) redoList.addAll(redoData);
    }

    public void setFabricViewData(List<CDrawable> drawData) {
        drawableList.clear();
        drawableList.addAll(drawData);
        invalidate();
    }

    public int getDrawDataSize() {
        return drawableList.size();
    }

    /**
     * Hides the last undoable drawable and moves it to the redo list.
     */
    public CDrawable undo() {
        // With nothing to undo, returns null and changes nothing.
        if (undoList.isEmpty()) return null;
        CDrawable drawable = undoList.remove(undoList.size() - 1);
        drawable.setIsShow(false);
        // removeAll takes out every element equal to a member, so a group's drawables all
        // disappear at once.
        drawableList.removeAll(members(drawable));
        redoList.add(drawable);
        invalidate();
        return drawable;
    }

    public CDrawable redo() {
        if (redoList.isEmpty()) return null;
        CDrawable drawable = redoList.remove(redoList.size() - 1);
        drawable.setIsShow(true);
        // Members are appended to the end, so a redone drawable now paints on top rather than at
        // its old place.
        drawableList.addAll(members(drawable));
        undoList.add(drawable);
        invalidate();
        return drawable;
    }

    public int getUndoListSize() {
        return undoList.size();
    }

    public int getRedoListSize() {
        return redoList.size();
    }

    /**
     * Groups the drawables inside the bound, in page units, into one undo entry; null if none.
     */
    public CDrawableGroup createDrawableGroup(RectF bound) {
        List<CDrawable> inside = new ArrayList<>();
        for (CDrawable drawable : drawableList) {
            if (drawable.isInside(bound)) inside.add(drawable);
        }
        // When no drawable lies inside, returns null and leaves the undo list unchanged.
        if (inside.isEmpty()) return null;
        CDrawableGroup group = new CDrawableGroup(inside);
        // Removes the members' own entries first: with undo list [A, B, C] and A and B inside, it
        // becomes [C, G].
        undoList.removeAll(inside);
        undoList.add(group);
        return group;
    }
}
