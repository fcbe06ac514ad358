/*
 * Start, cancel and cancel-state query for a course upload; the nested listener gets the course
 * record when it finishes.
 */
package com.zalrerex.cloudlivepublish.vod.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;

/**
 * The upload of one course's recordings.
 */
public interface IUploadTask {
    void cancel();

    void start();

    boolean isCanceled();

    interface OnUploadTaskFinishListener {
        void onUploadFinished(CourseUploadInfo uploadInfo);
    }
}
