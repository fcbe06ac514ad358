package com.zalrerex.cloudlivepublish.vod.events;

import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;

/**
 * What an upload action reports of one recording; onProgress gets the bytes sent since the last
 * call.
 */
public interface OnUploadStatusListener {
    void onProgress(VODResInfo resInfo, long finSize);

    void onFinish(VODResInfo resInfo);

    void onFailed(VODResInfo resInfo);

    void onCancel(VODResInfo resInfo);

    void onAborted(VODResInfo resInfo);
}
