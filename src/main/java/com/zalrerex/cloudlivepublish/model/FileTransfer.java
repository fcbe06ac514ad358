/*
 * Downloads document pictures into a local cache and uploads local files, skipping those the
 * server already holds with the same content hash. Both directions run through a shared downloader
 * and uploader, and each keeps its Disposable in downloadTask or uploadTask, which cancel()
 * disposes. downloadFiles calls cancel() first, and so does the second stage of uploadFiles, so
 * starting one transfer stops the other. uploadFiles works in two stages: a request for the upload
 * URL that also lists files already on the server, then a batch upload of the rest. The results of
 * both stages are collected into one list for the callback.
 */
package com.zalrerex.cloudlivepublish.model;

import android.util.Pair;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.http.RxUploader;
import com.zalrerex.cloudlivepublish.http.rxdownload.DownloadListener;
import com.zalrerex.cloudlivepublish.http.rxdownload.RxDownloader;
import com.zalrerex.cloudlivepublish.model.bean.DocPicBean;
import com.zalrerex.cloudlivepublish.model.bean.PicturesBean;
import com.zalrerex.cloudlivepublish.model.bean.UploadDocDataBean;
import com.zalrerex.cloudlivepublish.model.bean.UploadFileUrlBean;
import com.zalrerex.cloudlivepublish.model.gson.UploadFileDataGson;
import com.zalrerex.cloudlivepublish.model.gson.UploadFileUrlGson;
import com.zalrerex.common.utils.LogUtils;
import com.zalrerex.common.utils.MD5Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

//主要用于文件上传和下载
public class FileTransfer {
    //下载者
    private RxDownloader downloader;
    //上传者
    RxUploader uploader;
    //下载任务
    Disposable downloadTask;
    //上传任务
    Disposable uploadTask;
    /**
     * One Gson instance, used by both upload stages to parse the URL reply and each file's upload
     * reply.
     */
    final Gson gson;

    public FileTransfer() {
        downloader = new RxDownloader(ApiService.getBaseUrl());
        uploader = new RxUploader();
        gson = new Gson();
    }

    //取消上传或下载任务
    public void cancel() {
        // Each task is disposed only while still live and is then set to null, so a second call
        // finds nothing left to do.
        if (downloadTask != null) {
            if (!downloadTask.isDisposed()) {
                downloadTask.dispose();
            }
            downloadTask = null;
        }

        if (uploadTask != null) {
            if (!uploadTask.isDisposed()) {
                uploadTask.dispose();
            }
            uploadTask = null;
        }
    }

    /**
     * downloadListener must not be null, because every event is forwarded to it without a check.
     * The returned Disposable replaces downloadTask, which is what cancel() later disposes.
     */
    public void downLoadFile(String url, DownloadListener downloadListener) {
        File file = VODConfig.getLocalCacheFile(url);
        downloadTask = downloader.download(url, file.getPath(), new DownloadListener() {
            @Override
            public void onInit(long range) {
                downloadListener.onInit(range);
            }

            @Override
            public void onDownload(long downloadSize) {
                downloadListener.onDownload(downloadSize);
            }

            @Override
            public void onComplete(File file) {
                downloadListener.onComplete(file);
            }

            @Override
            public void onError(Throwable throwable) {
                downloadListener.onError(throwable);
            }
        });
    }

    public void downloadFiles(List<PicturesBean> picturesList, final DownloadCallback callback) {
        // Stops any running download or upload before downloadTask is replaced.
        cancel();
        final List<String> fileNameList = new ArrayList<>();
        List<String> urlList = new ArrayList<>();

        // With no scheduler given, this stream emits on the calling thread and finishes inside
        // subscribe(), so both lists are complete before the size check below. Pictures with a
        // null or empty list add nothing; for example, two entries holding 3 and 0 pictures give 3
        // URLs.
        Observable.fromIterable(picturesList)
                .flatMapIterable(new Function<PicturesBean, Iterable<DocPicBean>>() {
                    @Override
                    public Iterable<DocPicBean> apply(@NonNull PicturesBean picturesBean) throws Exception {
                        List<DocPicBean> docPicBeanList = picturesBean.getPictures();
                        if (docPicBeanList == null || docPicBeanList.isEmpty()) return new ArrayList<>();
                        return docPicBeanList;
                    }
                })
                .subscribe(new Consumer<DocPicBean>() {
                    @Override
                    public void accept(@NonNull DocPicBean docPicBean) throws Exception {
                        String url = docPicBean.getPath();
                        // urlList and fileNameList grow in step, so the i-th path is the cache
                        // file for the i-th URL.
                        urlList.add(url);

                        //生成文件名
                        File file = VODConfig.getLocalCacheFile(url);
                        fileNameList.add(file.getPath());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // An error ends the walk early; the lists keep what was already gathered,
                        // and the download still runs on them.
                        throwable.printStackTrace();
                    }
                });

        // With nothing to fetch, completion is reported at once with an empty path list and the
        // downloader is never called.
        if (urlList.size() == 0) {
            if (callback != null) callback.onDownloadComplete(fileNameList);
        } else {
            downloadTask = downloader.downloadList(urlList, fileNameList, new DownloadListener() {
                @Override
                public void onInit(long range) {
                    if (callback != null) callback.onDowloadProgress(0);
                }

                @Override
                public void onDownload(long downloadSize) {
                    if (callback != null) callback.onDowloadProgress((int) downloadSize);
                }

                @Override
                public void onComplete(File file) {
                    // Completion reports the whole planned path list, not only the file passed in.
                    if (callback != null) callback.onDownloadComplete(fileNameList);
                }

                @Override
                public void onError(Throwable throwable) {
                    if (callback != null) callback.onDownloadFail(throwable.getMessage());
                }
            });
        }
    }

    // 1. 计算各文件的md5并获取上传地址
    // 2. 服务端已有的文件直接放入已上传的文件列表
    // 3. 剩下的文件批量上传
    public void uploadFiles(String folderId, List<String> filePathList, final UpLoadCallback callback) {
        // Hashing runs on the calling thread and reads every file in full before any request is
        // made.
        List<String> md5List = new ArrayList<>();
        final Map<String, String> md5PathMap = new HashMap<>();

        for (String filePath : filePathList) {
            File file = new File(filePath);
            String md5 = MD5Utils.getMd5ByFile(file.getAbsolutePath());
            md5List.add(md5);
            // The map is keyed by hash, so files with identical content collapse: for a.pdf and
            // b.pdf with the same bytes, md5List holds the hash twice while the map keeps one
            // entry pointing at b.pdf, and only that path can be uploaded or reported.
            md5PathMap.put(md5, file.getAbsolutePath());
        }

        final List<UploadDocDataBean> uploadedFileList = new ArrayList<>();

        // A one-element array lets the anonymous functions below store the post URL from the first
        // reply for the upload stage to read.
        final String[] postUrl = {null};
        // Kept as the upload task, so that cancel() also stops the request for the upload URL.
        uploadTask = ApiService.getUploadFileUrl(folderId, md5List)
                .map(new Function<ResponseBody, UploadFileUrlGson>() {
                    @Override
                    public UploadFileUrlGson apply(@NonNull ResponseBody responseBody) throws Exception {
                        String json = responseBody.string();
                        return gson.fromJson(json, UploadFileUrlGson.class);
                    }
                })
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<UploadFileUrlGson>() {
                    @Override
                    public boolean test(@NonNull UploadFileUrlGson uploadFileUrlGson) throws Exception {
                        // A null reply or one with a non-zero code is dropped here rather than
                        // raised as an error, so no element passes on.
                        return uploadFileUrlGson != null && uploadFileUrlGson.code == 0;
                    }
                })
                .flatMapIterable(new Function<UploadFileUrlGson, Iterable<UploadDocDataBean>>() {
                    @Override
                    public Iterable<UploadDocDataBean> apply(@NonNull UploadFileUrlGson uploadFileUrlGson) throws Exception {
                        UploadFileUrlBean uploadFileUrlBean = uploadFileUrlGson.data;
                        if (uploadFileUrlBean == null) return new ArrayList<>();
                        // The post URL is recorded before the urlMap checks, so it is kept even
                        // when the server lists no existing files.
                        postUrl[0] = uploadFileUrlBean.getPost_url();
                        //服务端已存在的文件信息
                        HashMap<String, UploadDocDataBean> urlMap = uploadFileUrlBean.getUrlMap();
                        if (urlMap == null) return new ArrayList<>();
                        return urlMap.values();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UploadDocDataBean>() {
                    @Override
                    public void accept(@NonNull UploadDocDataBean uploadDocDataBean) throws Exception {
                        //已存在的文件不再上传
                        String fileKey = uploadDocDataBean.getKey();
                        // Removing the key from the hash map is what keeps a file out of the
                        // upload stage; if the key matches no local hash, localPath becomes null.
                        String filePath = md5PathMap.remove(fileKey);
                        uploadDocDataBean.localPath = filePath;
                        uploadedFileList.add(uploadDocDataBean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        LogUtils.d(throwable.getMessage());
                        if (callback != null) callback.onUpLoadFail(throwable.getMessage());
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        //留待上传的文件
                        if (callback != null) {
                            // values() is a live view of the map and holds only the paths whose
                            // hashes the server did not list.
                            final Collection<String> remainderFiles = md5PathMap.values();
                            if (remainderFiles.isEmpty()) {
                                // When the server already held every file, progress jumps to 100
                                // and the list contains only the server-side entries.
                                callback.onUpLoadProgress(100);
                                callback.onUpLoadComplete(uploadedFileList);
                            } else {
                                //上传剩下的文件
                                cancel();
                                uploadTask = uploader.uploadFileList(postUrl[0], remainderFiles, new RxUploader.UpLoadFileCallback() {
                                    @Override
                                    public void onUploadNext(Pair<String, ResponseBody> pair) {
                                        try {
                                            String responseJson = pair.second.string();
                                            UploadFileDataGson uploadDocData = gson.fromJson(responseJson, UploadFileDataGson.class);
                                            File sourceFile = new File(pair.first);
                                            // A file whose reply does not parse or carries a
                                            // non-zero code is left out of the list with no
                                            // failure report; any exception is printed and
                                            // swallowed, so the batch goes on.
                                            if (uploadDocData != null && uploadDocData.code == 0) {
                                                UploadDocDataBean docDataBean = uploadDocData.data;
                                                docDataBean.localPath = sourceFile.getAbsolutePath();
                                                uploadedFileList.add(docDataBean);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onUpLoadProgress(int percent) {
                                        // callback is non-null here because the whole upload stage
                                        // sits inside the null check above.
                                        callback.onUpLoadProgress(percent);
                                    }

                                    @Override
                                    public void onUpLoadFailed(String message) {
                                        // Clearing uploadTask on failure and on completion leaves
                                        // cancel() nothing to dispose afterwards.
                                        uploadTask = null;
                                        if (callback != null) {
                                            callback.onUpLoadFail(message);
                                        }
                                    }

                                    @Override
                                    public void onUpLoadComplete() {
                                        uploadTask = null;
                                        // The list holds the files the server already had first,
                                        // then those uploaded in this batch.
                                        if (callback != null) callback.onUpLoadComplete(uploadedFileList);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * onDownloadComplete receives the cache paths in picture order, the same order as the URLs.
     */
    public interface DownloadCallback {
        void onDowloadProgress(int progress);

        void onDownloadComplete(List<String> filePaths);

        void onDownloadFail(String msg);
    }

    public interface UpLoadCallback {
        void onUpLoadProgress(int progress);

        void onUpLoadComplete(List<UploadDocDataBean> uploadedFileList);

        void onUpLoadFail(String message);
    }
}
