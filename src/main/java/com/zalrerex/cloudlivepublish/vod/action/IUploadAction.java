/*
 * Contract for sending one recording's archive to a server, with start and cancel steering the run
 * and the listener receiving its progress and outcome.
 */
package com.zalrerex.cloudlivepublish.vod.action;

import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.cloudlivepublish.vod.events.OnUploadStatusListener;

/**
 * Sends one recording's archive to an upload server.
 */
public interface IUploadAction {
    void upload(VODResInfo resInfo, UploadServerBean serverBean) throws Exception;

    void cancel();

    void start();

    void setOnUploadStatusListener(OnUploadStatusListener listener);
}
