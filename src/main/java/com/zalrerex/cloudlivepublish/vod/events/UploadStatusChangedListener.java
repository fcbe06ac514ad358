package com.zalrerex.cloudlivepublish.vod.events;

import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;

/**
 * A course's or one of its recordings' upload state changed; either may be null.
 */
public interface UploadStatusChangedListener {
    void onStatusChanged(CourseUploadInfo courseInfo, VODResInfo liveInfo);
}
