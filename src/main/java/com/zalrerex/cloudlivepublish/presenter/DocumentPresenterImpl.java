/*
 * Connects the view layer to document and device-picture loading. It checks the user and live
 * course stored in DataRepository, then asks DocumentModel for the course's document list or one
 * document's detail. Each outcome goes to the caller's callback, which may be null. Picture
 * buckets come from DevicePictureManager, using the Context given at construction. A failed
 * document-list load reaches the caller as a null list, while a missing user during a detail load
 * reaches it as an error code.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.interfaces.IDocument;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.DevicePictureManager;
import com.zalrerex.cloudlivepublish.model.DocumentModel;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.DevicePictureBucket;
import com.zalrerex.cloudlivepublish.model.bean.DocDataBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DocumentPresenterImpl implements IDocument.DocumentPresenter {
    private Context context;
    private DocumentModel documentModel;
    static String TAG = DocumentPresenterImpl.class.getName();

    public DocumentPresenterImpl(@NonNull Context context) {
        this.context = context;
        // Each presenter owns its own model instance, so two presenters never share a
        // DocumentModel.
        documentModel = new DocumentModel();
    }

    @Override
    public void destroy() {
        // This is a static call, so what it clears belongs to the DevicePictureManager class and
        // not to this presenter; the DocumentModel is not touched.
        DevicePictureManager.destroy();
    }

    @Override
    public void getDocumentList(final IDocument.GetDocumentListCallback callback) {
        final UserBean user = DataRepository.getUser();
        CourseBean liveCourse = DataRepository.getLiveCourse();
        // If there is no user with a non-empty authtoken, or no live course, the method returns
        // without calling the callback at all, so the caller must not wait for a reply.
        if (user != null && !TextUtils.isEmpty(user.authtoken) && liveCourse != null) {
            String courseId = liveCourse.courseId;
            documentModel.loadOfficeDocumentList(courseId, new DocumentModel.LoadDocumentListCallback() {
                @Override
                public void onDataLoaded(@NonNull List<DocDataBean> data) {
                    if (callback != null) {
                        // The loaded data is copied into a new ArrayList, so the caller gets its
                        // own list rather than the one the model passed in.
                        ArrayList documents = new ArrayList<>(data);
                        callback.onGetDocuments(documents);
                    }
                }

                @Override
                public void onDataNotAvailable() {
                    if (callback != null) {
                        LogUtils.d(TAG, "document data not available");
                        // Both "no data" and a load failure end as onGetDocuments(null), so the
                        // caller cannot tell them apart, and the failure code is dropped.
                        callback.onGetDocuments(null);
                    }
                }

                @Override
                public void onDataLoadFail(int code, String msg) {
                    if (callback != null) {
                        LogUtils.d(TAG, msg);
                        callback.onGetDocuments(null);
                    }
                }
            });
        }
    }


    @Override
    public void loadDocument(final DocDataBean docDataBean, final IDocument.LoadDocumentDetailCallback callback) {
        UserBean user = DataRepository.getUser();
        if (user != null && !TextUtils.isEmpty(user.authtoken) && docDataBean != null) {
            documentModel.loadDocument(docDataBean.id, new DocumentModel.LoadDocumentCallback() {
                @Override
                public void onDataLoaded(DocDetailBean bean) {
                    if (callback != null) {
                        callback.onLoadDocumentDetailSuccess(bean);
                    }
                }

                @Override
                public void onDataLoadFail(int code, String msg) {
                    if (callback != null) {
                        callback.onLoadDocumentDetailFail(code, msg);
                    }
                }
            });
        } else if (callback != null) {
            // Unlike the document list, a failed precondition here is reported, with code -10004.
            // This also covers a null docDataBean, not only a missing user or token.
            callback.onLoadDocumentDetailFail(-10004, "获取不到用户信息");
        }
    }

    @Override
    public void getPictureBucketList(final IDocument.GetDevicePictureBucketsCallback callback) {
        // Whatever list DevicePictureManager returns is forwarded unchanged; no user or course
        // check is done for pictures.
        DevicePictureManager.getPictureBuckets(context, true, new DevicePictureManager.LoadResultCallback() {
            // As with documents, no pictures reach the caller as a null bucket list.
            @Override
            public void onLoadResult(List<DevicePictureBucket> data) {
                if (callback != null) {
                    callback.onGetPictureBuckets(data);
                }
            }
        });
    }

}
