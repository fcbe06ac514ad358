/*
 * Carries one stored course row; every field is public, so it can still change after construction,
 * and no value is checked.
 */
package com.zalrerex.cloudlivepublish.model.bean;

/**
 * A courseInfo row of the upload database.
 */
public class DBCourseInfoBean {
    public String courseId;
    public long totalSize;
    public long finishSize;
    public String title;
    public long endTime;
    public int state;

    /**
     * totalSize and finishSize are both long, so swapping them compiles without error.
     */
    public DBCourseInfoBean(String courseId, long totalSize, long finishSize, String title, long endTime, int state) {
        this.courseId = courseId;
        this.totalSize = totalSize;
        this.finishSize = finishSize;
        this.title = title;
        this.endTime = endTime;
        this.state = state;
    }
}
