package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.DevicePictureBucket;
import com.zalrerex.cloudlivepublish.model.bean.DocDataBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;

import java.util.List;

/**
 * 文档相关接口
 */
public interface IDocument {

    interface DocumentPresenter {
        void destroy();

        void getDocumentList(GetDocumentListCallback callback);

        void loadDocument(DocDataBean docDataBean, LoadDocumentDetailCallback callback);

        void getPictureBucketList(GetDevicePictureBucketsCallback callback);
    }

    /**
     * The live course's documents, or null when there are none or they could not be loaded.
     */
    interface GetDocumentListCallback {
        void onGetDocuments(List<DocDataBean> documents);
    }

    interface LoadDocumentDetailCallback {
        void onLoadDocumentDetailSuccess(DocDetailBean detail);

        void onLoadDocumentDetailFail(int code, String msg);
    }

    /**
     * The device's picture albums, or null when there are none.
     */
    interface GetDevicePictureBucketsCallback {
        void onGetPictureBuckets(List<DevicePictureBucket> buckets);
    }
}
