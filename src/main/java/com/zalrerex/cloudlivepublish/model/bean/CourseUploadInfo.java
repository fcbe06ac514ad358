/*
 * A plain mutable holder for one course's upload overview, with setters that store what they are
 * given. Nothing here ties totalSize, finishSize or status to the entries of liveInfoList, so
 * whoever fills it must keep them in step.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import java.util.List;

/**
 * A course's class recordings and their upload. Status: 0 live unfinished, 1 to upload,
 * 2 compressing, 3 compressed, 5 paused, 6 queued, 7 uploading, 8 failed, 9 done.
 */
public class CourseUploadInfo {
    private String courseId;
    private String title;
    private long totalSize;
    private long finishSize;
    /**
     * Meant to hold one of the codes listed on the class; the setter stores any int without
     * checking.
     */
    private int status;
    /**
     * A long, unlike CourseBean's text times.
     */
    private long endTime;
    private int bid;
    /**
     * The getter and setter share the same list reference, so changes made through either side
     * show in the other.
     */
    private List<VODResInfo> liveInfoList;

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getFinishSize() {
        return finishSize;
    }

    public void setFinishSize(long finishSize) {
        this.finishSize = finishSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public List<VODResInfo> getLiveInfoList() {
        return liveInfoList;
    }

    public void setLiveInfoList(List<VODResInfo> liveInfoList) {
        this.liveInfoList = liveInfoList;
    }
}
