package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.UploadDocDataBean;

import java.util.List;

/**
 * 文件下载和上传接口
 */
public interface IFileTransfer {

    interface Presenter {
        void loadDocRes(DocDetailBean docDetailBean, LoadDocDataCallback callback);

        void uploadImages(List<String> localPaths, UpdateImageCallback callback);
    }

    /**
     * Progress in bytes downloaded; on success the local files of the pages, in page order.
     */
    interface LoadDocDataCallback {
        void onLoadDocProgress(int progress);

        void onLoadDocFail(String msg);

        void onLoadDocSuccess(List<String> filePaths);
    }

    /**
     * Progress in percent; on success the server's entries of the uploaded images.
     */
    interface UpdateImageCallback {
        void onUploadImageProgress(int progress);

        void onUploadImageFail(String msg);

        void onUploadImageSuccess(List<UploadDocDataBean> images);
    }
}
