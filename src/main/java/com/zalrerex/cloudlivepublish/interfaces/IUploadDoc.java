/*
 * Declares a presenter that uploads and converts local documents, can stop one document or all of
 * them, and reports each document change to the observers added through addObserver.
 */
package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;

/**
 * 本地文档上传和转换接口
 */
public interface IUploadDoc {

    interface UploadDocPresenter {
        void startUploadAndCover(LocalDocInfoBean doc);

        void stopUploadOrCover(LocalDocInfoBean doc);

        void stopAll();

        void addObserver(IUploadObserver observer);
    }

    /**
     * Each change of a document's status or progress.
     */
    interface IUploadObserver {
        void onUploadInfoChange(LocalDocInfoBean doc);
    }
}
