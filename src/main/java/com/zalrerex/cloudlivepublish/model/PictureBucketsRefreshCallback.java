package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.model.bean.DevicePictureBucket;

import java.util.List;

/**
 * 缓存重新加载的结果并转发给调用方
 */
final class PictureBucketsRefreshCallback implements DevicePictureManager.LoadResultCallback {
    private DevicePictureManager.LoadResultCallback callback;

    PictureBucketsRefreshCallback(DevicePictureManager.LoadResultCallback callback) {
        this.callback = callback;
    }

    /**
     * As on the non-refresh path, the result, null included, becomes the shared cache before
     * forwarding. With a null callback, nothing is stored and loadTask stays set.
     */
    @Override
    public final void onLoadResult(List<DevicePictureBucket> result) {
        if (callback != null) {
            DevicePictureManager.pictureBuckets = result;
            callback.onLoadResult(DevicePictureManager.pictureBuckets);
            DevicePictureManager.loadTask = null;
        }
    }
}
