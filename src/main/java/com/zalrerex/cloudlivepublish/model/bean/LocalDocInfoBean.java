package com.zalrerex.cloudlivepublish.model.bean;

/**
 * A document file on the device and its way to the server. Status: 1 new, 2 stopped, 3 queued,
 * 4 uploading, 5 upload failed, 7 converting, 8 converted, 9 conversion failed; progress is the
 * percent of the upload, then of the conversion.
 */
public class LocalDocInfoBean {
    private int index;
    private String name;
    private String path;
    private long size;
    private int status;
    private int progress;
    private String docRemoteId;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDocRemoteId() {
        return docRemoteId;
    }

    public void setDocRemoteId(String docRemoteId) {
        this.docRemoteId = docRemoteId;
    }
}
