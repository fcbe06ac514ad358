/*
 * Sits between the load task and the caller's callback, storing each result in
 * DevicePictureManager's static cache before forwarding it.
 */
package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.model.bean.DevicePictureBucket;

import java.util.List;

/**
 * 缓存加载结果并转发给调用方; both getPictureBuckets overloads load through it, refresh or not.
 */
final class PictureBucketsLoadCallback implements DevicePictureManager.LoadResultCallback {
    private DevicePictureManager.LoadResultCallback callback;

    PictureBucketsLoadCallback(DevicePictureManager.LoadResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onLoadResult(List<DevicePictureBucket> result) {
        // With a null caller callback, nothing is cached and loadTask is not cleared, so the
        // finished task stays referenced until cancel is called.
        if (callback != null) {
            DevicePictureManager.pictureBuckets = result;
            callback.onLoadResult(DevicePictureManager.pictureBuckets);
            DevicePictureManager.loadTask = null;
        }
    }
}
