/*
 * Passes each upload call straight to the UploadLocalDocManager singleton and keeps no state of
 * its own, so every instance shares the same uploads and observers.
 */
package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.interfaces.IUploadDoc;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;

/**
 * Uploads and converts local documents through the UploadLocalDocManager singleton, into the
 * user's root document folder "0" as ImportDocMode does.
 */
public class UploadDocPresenterImpl implements IUploadDoc.UploadDocPresenter {

    @Override
    public void startUploadAndCover(LocalDocInfoBean doc) {
        UserBean user = DataRepository.getUser();
        // With no logged-in user, the token is passed as null instead of failing here; what
        // happens next is up to the manager.
        UploadLocalDocManager.getInstance().startUpload("0", user == null ? null : user.authtoken, doc);
    }

    @Override
    public void stopUploadOrCover(LocalDocInfoBean doc) {
        UploadLocalDocManager.getInstance().stopUploadOrCover(doc);
    }

    @Override
    public void stopAll() {
        UploadLocalDocManager.getInstance().stopAll();
    }

    @Override
    public void addObserver(IUploadDoc.IUploadObserver observer) {
        UploadLocalDocManager.getInstance().addObserver(observer);
    }
}
