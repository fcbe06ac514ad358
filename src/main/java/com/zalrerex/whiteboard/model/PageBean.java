/*
 * Holds one page: its id, the image url for each step, and a background color. The id is given
 * later by setPid.
 */
package com.zalrerex.whiteboard.model;

import java.util.List;

/**
 * 白板页：文档页带各步图片地址，白板页只有颜色
 */
public class PageBean {
    /**
     * Stays 0 until setPid is called, and callers treat 0 as a page without an id.
     */
    private int pid;
    private List<String> docUrlList;
    private String thumbnailUrl;
    private String title;
    private int color;

    public PageBean(List<String> docUrlList, String thumbnailUrl, String title, int color) {
        this.docUrlList = docUrlList;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.color = color;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getColor() {
        return color;
    }

    public List<String> getDocUrlList() {
        return docUrlList;
    }
}
