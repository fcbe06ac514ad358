/*
 * Passes a document load result to the recovery loader's callback, adding the content kept at
 * construction, or passes a failure's code and message through.
 */
package com.zalrerex.cloudlivepublish.whiteboard;

import com.zalrerex.cloudlivepublish.model.DocumentModel;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;

/**
 * Hands the document loaded for a recovery to the loader's callback, with the page command's
 * content.
 */
final class DocLoadCallback implements DocumentModel.LoadDocumentCallback {
    private final RecoverDataLoader loader;
    private final String content;

    DocLoadCallback(RecoverDataLoader loader, String content) {
        this.loader = loader;
        this.content = content;
    }

    @Override
    public void onDataLoaded(DocDetailBean docData) {
        // The loader's callback is read at call time and may be null; the result is then dropped.
        if (loader.callback != null) {
            loader.callback.onRecover(content, docData);
        }
    }

    @Override
    public void onDataLoadFail(int errorCode, String message) {
        if (loader.callback != null) {
            loader.callback.failed(errorCode, message);
        }
    }
}
