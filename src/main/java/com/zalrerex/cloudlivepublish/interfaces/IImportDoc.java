package com.zalrerex.cloudlivepublish.interfaces;

/**
 * 文档导入接口
 */
public interface IImportDoc {

    /**
     * Progress in percent of the upload, then of the conversion.
     */
    interface ImportDocCallback {
        void onImportProgress(int progress);

        void onImportSuccess();

        void onImportFail();
    }
}
