/*
 * Shares upload state across actions; cancel sets the flag, start clears it again, and isCanceled
 * reads it, so a cancelled action can run anew after start.
 */
package com.zalrerex.cloudlivepublish.vod.action;

import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.cloudlivepublish.vod.events.CancelledHandler;
import com.zalrerex.cloudlivepublish.vod.events.OnUploadStatusListener;

/**
 * The state an upload action shares: what it sends, where, whom it tells, and its cancel flag.
 */
public abstract class AbstractUploadAction implements IUploadAction, CancelledHandler {
    protected VODResInfo resInfo;
    protected UploadServerBean serverBean;
    protected OnUploadStatusListener callback;
    protected boolean uploading;
    /**
     * Volatile so a cancel made on one thread is seen by another thread that reads isCanceled.
     */
    private volatile boolean canceled;

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void start() {
        // Clears the flag first, so an earlier cancel does not stop the new run at once.
        canceled = false;
    }

    @Override
    public void setOnUploadStatusListener(OnUploadStatusListener listener) {
        callback = listener;
    }
}
