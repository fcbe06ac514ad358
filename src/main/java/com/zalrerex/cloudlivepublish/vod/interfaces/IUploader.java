package com.zalrerex.cloudlivepublish.vod.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;

/**
 * Upload control of the course records, by record or by course id.
 */
public interface IUploader {
    void pause(CourseUploadInfo uploadInfo);

    void pause(String courseId);

    void pauseAll();

    void reUpload(CourseUploadInfo uploadInfo);

    void reUpload(String courseId);

    void upload(CourseUploadInfo uploadInfo);

    void upload(String courseId);

    void uploadAll();
}
