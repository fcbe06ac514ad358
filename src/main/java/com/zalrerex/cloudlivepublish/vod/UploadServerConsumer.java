/*
 * Receives the upload server details for one resource and starts its upload. accept picks an OSS
 * action when the bean's oss part is valid and FTP otherwise, reusing the task's current action if
 * it is already that type. It then registers the task as the action's status listener and uploads;
 * a thrown error marks the resource failed through the task.
 */
package com.zalrerex.cloudlivepublish.vod;

import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.cloudlivepublish.vod.action.FTPUploadAction;
import com.zalrerex.cloudlivepublish.vod.action.OSSUploadAction;

import io.reactivex.functions.Consumer;

//取得可用文件上传服务器URL后创建上传Task并执行
class UploadServerConsumer implements Consumer<UploadServerBean> {
    private UploadTaskImpl uploadTask;
    private VODResInfo resInfo;

    UploadServerConsumer(UploadTaskImpl uploadTask, VODResInfo resInfo) {
        this.uploadTask = uploadTask;
        this.resInfo = resInfo;
    }

    @Override
    public void accept(UploadServerBean uploadServerBean) throws Exception {
        if (uploadServerBean.oss != null && uploadServerBean.oss.isValiable()) {
            if (uploadTask.uploadAction == null || !(uploadTask.uploadAction instanceof OSSUploadAction)) {
                uploadTask.uploadAction = new OSSUploadAction(uploadTask.contextRef.get());
            }
        } else {
            if (uploadTask.uploadAction == null || !(uploadTask.uploadAction instanceof FTPUploadAction)) {
                uploadTask.uploadAction = new FTPUploadAction();
            }
        }

        // The listener is set on every call, so a reused action still reports back to this task.
        uploadTask.uploadAction.setOnUploadStatusListener(uploadTask);
        try {
            uploadTask.uploadAction.upload(resInfo, uploadServerBean);
        } catch (Exception e) {
            uploadTask.onFailed(resInfo);
        }
    }
}
