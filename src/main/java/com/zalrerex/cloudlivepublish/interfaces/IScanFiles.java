package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;

import java.util.ArrayList;

/**
 * 本地文档扫描接口
 */
public interface IScanFiles {

    interface ScanFilesPresenter {
        void destroy();

        void doScanLocalDoc();

        ArrayList<LocalDocInfoBean> getScanDocList();

        void setOnScanDocListener(OnScanFileCallback callback);

        void stopScanLocalDoc();
    }

    /**
     * The documents found so far while scanning, then all of them; or an error code with the
     * permission that the scan needs.
     */
    interface OnScanFileCallback {
        void onScanning(ArrayList<LocalDocInfoBean> files);

        void onScanComplete(ArrayList<LocalDocInfoBean> files);

        void onScanFileError(int code, String permission);
    }
}
