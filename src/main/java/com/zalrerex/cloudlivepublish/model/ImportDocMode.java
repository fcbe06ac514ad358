package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.interfaces.IImportDoc;
import com.zalrerex.cloudlivepublish.interfaces.IUploadDoc;
import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;
import com.zalrerex.cloudlivepublish.presenter.UploadLocalDocManager;

import java.io.File;

/**
 * Imports one local file through the UploadLocalDocManager singleton. Each importDoc call replaces
 * the stored callback and document, so only the latest import can be cancelled.
 */
public class ImportDocMode extends BaseModel {
    private IImportDoc.ImportDocCallback callback;
    private LocalDocInfoBean localDocInfo;
    private UploadObserver observer;

    /**
     * Stops only the most recently started import. Before any import it does nothing.
     */
    public void cancelImport() {
        if (localDocInfo != null) {
            UploadLocalDocManager.getInstance().stopUploadOrCover(localDocInfo);
        }
    }

    public void importDoc(String path, IImportDoc.ImportDocCallback callback) {
        // Imports into directory "0".
        importDoc(path, "0", callback);
    }

    public void importDoc(String path, String docDirRoot, IImportDoc.ImportDocCallback callback) {
        this.callback = callback;
        LocalDocInfoBean localDocInfoBean = new LocalDocInfoBean();
        File file = new File(path);
        localDocInfoBean.setIndex(0);
        localDocInfoBean.setName(file.getName());
        localDocInfoBean.setPath(file.getPath());
        localDocInfoBean.setSize(file.length());
        // The document starts at status 1 with progress 0. The observer maps status 5 and 9 to
        // failure, 8 to success, and any other status to progress.
        localDocInfoBean.setStatus(1);
        localDocInfoBean.setProgress(0);

        localDocInfo = localDocInfoBean;
        // The model's one observer, registered on its first import, reacts only to updates whose
        // path equals the raw path given here. It is set before startUpload so that updates from
        // the start are not missed.
        if (observer == null) {
            observer = new UploadObserver(path);
            UploadLocalDocManager.getInstance().addObserver(observer);
        }
        observer.path = path;
        UploadLocalDocManager.getInstance().startUpload(docDirRoot, DataRepository.getUser().authtoken, localDocInfo);
    }

    class UploadObserver implements IUploadDoc.IUploadObserver {
        private String path;
        private ImportDocMode owner;

        public UploadObserver(String path) {
            // The owner's callback is read when each event arrives, so it reports to whatever
            // callback is current.
            this.owner = ImportDocMode.this;
            this.path = path;
        }

        @Override
        public void onUploadInfoChange(LocalDocInfoBean localDocInfoBean) {
            // Matching uses exact string equality between the raw argument and the path stored
            // from File.getPath().
            if (path.equals(localDocInfoBean.getPath()) && owner.callback != null) {
                switch (localDocInfoBean.getStatus()) {
                    case 5:
                    case 9:
                        owner.callback.onImportFail();
                        break;
                    case 8:
                        owner.callback.onImportSuccess();
                        break;
                    default:
                        owner.callback.onImportProgress(localDocInfoBean.getProgress());
                        break;
                }
            }
        }
    }
}
