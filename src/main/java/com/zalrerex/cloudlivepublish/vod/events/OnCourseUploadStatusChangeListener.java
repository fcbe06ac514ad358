package com.zalrerex.cloudlivepublish.vod.events;

import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;

/**
 * A course's upload status changed (called on the main thread).
 */
public interface OnCourseUploadStatusChangeListener {
    void onStatusChanged(CourseUploadInfo courseInfo);
}
