/*
 * Groups the device's JPEG and PNG images by album bucket and caches the result in static fields
 * shared by all callers. getPictureBuckets returns a non-empty cached list at once. Otherwise it
 * starts an AsyncTask that queries MediaStore in the background and builds buckets in a
 * SparseArray. On the main thread the task hands a list to PictureBucketsLoadCallback, which
 * stores it here, forwards it and clears loadTask. cancel and destroy stop the pending task, and
 * destroy also drops the cache.
 */
package com.zalrerex.cloudlivepublish.model;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.zalrerex.cloudlivepublish.model.bean.DevicePictureBucket;

import java.util.ArrayList;
import java.util.List;

/**
 * 按相册分组读取设备中的图片
 */
public class DevicePictureManager {
    /**
     * PictureBucketsLoadCallback writes this. A null or empty list makes the next request load
     * again.
     */
    static List<DevicePictureBucket> pictureBuckets;
    /**
     * Points at the latest task. It is cleared by cancel and by PictureBucketsLoadCallback after
     * delivery.
     */
    static LoadPictureBucketAsyncTask loadTask;

    public static void cancel() {
        if (loadTask != null) {
            // cancel(false) does not interrupt doInBackground. AsyncTask then calls onCancelled
            // instead of onPostExecute, so the callback gets no result.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    public static void destroy() {
        cancel();
        // An empty list is left in place, which getPictureBuckets treats the same as null.
        if (pictureBuckets != null && !pictureBuckets.isEmpty()) {
            pictureBuckets.clear();
            pictureBuckets = null;
        }
    }

    public static void getPictureBuckets(@NonNull Context context, LoadResultCallback callback) {
        if (pictureBuckets == null || pictureBuckets.isEmpty()) {
            // Unlike the refresh overload, this does not cancel a running task before replacing
            // loadTask. The older task still delivers to its own callback.
            loadTask = new LoadPictureBucketAsyncTask(context, new PictureBucketsLoadCallback(callback));
            loadTask.execute();
        } else {
            if (callback != null) {
                // A cached result is delivered synchronously on the caller's thread, while a fresh
                // load arrives later.
                callback.onLoadResult(pictureBuckets);
            }
        }
    }

    public static void getPictureBuckets(@NonNull Context context, boolean refresh, LoadResultCallback callback) {
        // When refresh is true, any running task is discarded and a new load starts even with a
        // filled cache. The old list stays cached until the new result replaces it.
        if (refresh || (pictureBuckets == null || pictureBuckets.isEmpty())) {
            cancel();
            loadTask = new LoadPictureBucketAsyncTask(context, new PictureBucketsLoadCallback(callback));
            loadTask.execute();
        } else {
            if (callback != null) {
                callback.onLoadResult(pictureBuckets);
            }
        }
    }

    public interface LoadResultCallback {
        void onLoadResult(List<DevicePictureBucket> result);
    }

    static class LoadPictureBucketAsyncTask extends AsyncTask {
        /**
         * SparseArray keeps its keys sorted, so the list built in onPostExecute is in ascending
         * bucket-id order.
         */
        public SparseArray<DevicePictureBucket> bucketMap = new SparseArray<>();
        private Context context;
        private LoadResultCallback callback;
        private boolean cancelled;

        public LoadPictureBucketAsyncTask(@NonNull Context context, LoadResultCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            cancelled = false;
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
            //只查询不小于20K的图片
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.SIZE + ">=? and (" + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?)", new String[]{"20480", "image/jpeg", "image/png"}, null);
            // The selection also restricts the MIME type to image/jpeg or image/png. A null or
            // empty cursor leaves bucketMap empty, so the callback receives null.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int pidIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    do {
                        //唯一标识
                        int bucketId = cursor.getInt(bucketIdIndex);
                        int pid = cursor.getInt(pidIndex);
                        String path = cursor.getString(dataIndex);
                        String bucketName = cursor.getString(bucketNameIndex);
                        // For example, rows from buckets 7, 9 and 7 create two buckets. The first
                        // row for 7 sets that bucket's name, and the third row appends to it,
                        // giving picList sizes 2 and 1.
                        DevicePictureBucket pictureBucket = bucketMap.get(bucketId);
                        if (pictureBucket == null) {
                            pictureBucket = new DevicePictureBucket();
                            bucketMap.put(bucketId, pictureBucket);
                            pictureBucket.bucketName = bucketName;
                            pictureBucket.id = bucketId;
                            pictureBucket.picList = new ArrayList<>();
                        }
                        pictureBucket.picList.add(path);
                    } while (cursor.moveToNext() && !cancelled);
                    cursor.close();
                }

                if(cancelled){
                    // A cancelled run drops whatever partial buckets were built.
                    bucketMap.clear();
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelled = true;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (callback != null) {
                List<DevicePictureBucket> list = null;
                // An empty map or a cancelled task yields null rather than an empty list.
                // PictureBucketsLoadCallback stores that null, so the next request loads again.
                if(bucketMap.size() != 0 && !cancelled){
                    int size = bucketMap.size();
                    list = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        list.add(bucketMap.valueAt(i));
                    }
                    // The map is cleared after copying, and the list keeps the same bucket
                    // objects.
                    bucketMap.clear();
                }
                callback.onLoadResult(list);
            }
        }
    }
}
