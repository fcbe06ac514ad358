/*
 * Holds one recording's upload record. The six-argument constructor leaves host, api and codes
 * null and port 0, while the ten-argument one fills them after delegating. After construction only
 * state and the two sizes can change; the ids, path and server fields stay fixed.
 */
package com.zalrerex.cloudlivepublish.model.bean;

/**
 * The recording of one live of a course: its archive file and upload state (see CourseUploadInfo).
 */
public class VODResInfo {
    private String courseId;
    private String liveId;
    private int state;
    private long totalSize;
    private long finishSize;
    /**
     * No setter, so a moved archive file needs a new object.
     */
    private String filePath;
    private String host;
    /**
     * Stays 0 when built with the short constructor; UploadServerBean.isValiable requires a port
     * above 0 for an FTP server.
     */
    private int port;
    private String api;
    private String codes;

    public VODResInfo(String courseId, String liveId, int state, long totalSize, long finishSize, String filePath) {
        this.courseId = courseId;
        this.liveId = liveId;
        this.state = state;
        this.totalSize = totalSize;
        this.finishSize = finishSize;
        this.filePath = filePath;
    }

    public VODResInfo(String courseId, String liveId, int state, long totalSize, long finishSize, String filePath,
                      String host, int port, String api, String codes) {
        // Delegation sets the six shared fields first, so both constructors fill the common part
        // the same way.
        this(courseId, liveId, state, totalSize, finishSize, filePath);
        this.host = host;
        this.port = port;
        this.api = api;
        this.codes = codes;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getLiveId() {
        return liveId;
    }

    public int getState() {
        return state;
    }

    /**
     * Stores any int, with no check against the status codes listed on CourseUploadInfo.
     */
    public void setState(int state) {
        this.state = state;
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

    public String getFilePath() {
        return filePath;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getApi() {
        return api;
    }

    public String getCodes() {
        return codes;
    }
}
