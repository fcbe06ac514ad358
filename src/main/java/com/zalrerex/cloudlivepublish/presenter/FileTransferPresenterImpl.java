/*
 * Moves document and image files between the device and the server through one FileTransfer.
 * loadDocRes downloads a document's picture files and forwards progress, failure and the local
 * paths. uploadImages first downscales the images on a single background thread, then on the main
 * thread hands the resulting paths to uploadFiles. After a successful upload, it copies each
 * uploaded local file into the cache file for its origin and then reports. destroy cancels
 * whatever the shared FileTransfer is running.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.interfaces.IFileTransfer;
import com.zalrerex.cloudlivepublish.model.FileTransfer;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.UploadDocDataBean;
import com.zalrerex.common.utils.BitmapUtils;
import com.zalrerex.common.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileTransferPresenterImpl implements IFileTransfer.Presenter {
    /**
     * Downloads and uploads share this one instance, so destroy's cancel stops both kinds of
     * transfer.
     */
    final FileTransfer fileTransfer;

    public FileTransferPresenterImpl() {
        fileTransfer = new FileTransfer();
    }

    public void destroy() {
       fileTransfer.cancel();
    }

    @Override
    public void loadDocRes(DocDetailBean docDetailBean, final IFileTransfer.LoadDocDataCallback callback) {
        // docDetailBean is dereferenced without a check, so a null argument throws here instead of
        // reaching the callback.
        fileTransfer.downloadFiles(docDetailBean.pictures, new FileTransfer.DownloadCallback() {
            @Override
            public void onDowloadProgress(int progress) {
                if (callback != null) {
                    callback.onLoadDocProgress(progress);
                }
            }

            @Override
            public void onDownloadFail(String message) {
                if (callback != null) {
                    callback.onLoadDocFail(message);
                }
            }

            @Override
            public void onDownloadComplete(List<String> filePaths) {
                if (callback != null) {
                    callback.onLoadDocSuccess(filePaths);
                }
            }
        });
    }

    @Override
    public void uploadImages(final List<String> localBeans, final IFileTransfer.UpdateImageCallback callback) {
        // The Observable emits exactly one list and never completes; all the work happens in
        // doOnNext, which is why the subscriber's onNext is an empty consumer.
        Observable.create(new ObservableOnSubscribe<List<String>>() {
            @Override
            public void subscribe(ObservableEmitter<List<String>> e) throws Exception {
                e.onNext(scaleAndSaveImages(localBeans));
            }
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> beans) throws Exception {
                        // The paths passed here are the scaled copies, or the original path for
                        // any image whose scaling or saving fell back.
                        fileTransfer.uploadFiles("0", beans, new FileTransfer.UpLoadCallback() {
                            @Override
                            public void onUpLoadComplete(List<UploadDocDataBean> result) {
                                // This seeds the local cache. Each uploaded file is copied to the
                                // cache file for its origin, so later loads of that origin can be
                                // served locally. An existing cache file is never overwritten, and
                                // entries with a null or empty localPath, or a local file that no
                                // longer exists, are skipped.
                                for (UploadDocDataBean doc:result) {
                                    if (doc != null && !TextUtils.isEmpty(doc.localPath)) {
                                        File dsFile = VODConfig.getLocalCacheFile(doc.origin);
                                        File orLocal = new File(doc.localPath);
                                        if (orLocal.exists() && !dsFile.exists()) {
                                            FileUtils.copyFile(orLocal, dsFile);
                                        }
                                    }
                                }
                                // Success is reported only after every copy has finished, so large
                                // files delay the callback on whatever thread FileTransfer uses
                                // for this call.
                                if (callback != null) {
                                    callback.onUploadImageSuccess(result);
                                }
                            }

                            @Override
                            public void onUpLoadFail(String errMsg) {
                                if (callback != null) {
                                    callback.onUploadImageFail(errMsg);
                                }
                            }

                            @Override
                            public void onUpLoadProgress(int progress) {
                                if (callback != null) {
                                    callback.onUploadImageProgress(progress);
                                }
                            }
                        });
                    }
                })
                .subscribe(Functions.emptyConsumer(), new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (callback != null) {
                            callback.onUploadImageFail(throwable.getMessage());
                        }
                    }
                });


    }

    /**
     * Downscales each image to fit 800x600 and writes it under its original file name into a
     * folder of the user cache's tmp folder named by its index. The result keeps the input's
     * length and order.
     */
    static List<String> scaleAndSaveImages(List<String> localBeans) {
        String tmpPath = VODConfig.getUserCachePath() + File.separatorChar + "tmp" + File.separatorChar;
        File tmpDir;

        try {
            tmpDir = FileUtils.createDir(tmpPath);
            // If the tmp folder cannot be created, the original, unscaled images are uploaded.
            if (tmpDir == null) {
                return localBeans;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return localBeans;
        }
        List<String> newLocalBeans = new ArrayList<>();
        for (String bean:localBeans) {
            // The image is decoded near the 800x600 target first, to limit memory use, and then
            // scaled to fit exactly.
            Bitmap bitmap = BitmapUtils.decodeBitmapFromFile(bean, 800, 600, true);
            Bitmap scaleBitmap = BitmapUtils.scaleBimtap(bitmap, 800, 600);
            // A folder per image, so a/1.jpg and b/1.jpg write tmp/0/1.jpg and tmp/1/1.jpg.
            File dir = new File(tmpDir, String.valueOf(newLocalBeans.size()));
            dir.mkdirs();
            File file = BitmapUtils.saveToFile(scaleBitmap, dir, new File(bean).getName());
            // A failed save falls back to the original path, so output indexes still match input
            // indexes. For example, with inputs a, b and c where saving b fails, the result is
            // tmp/0/a, the original b, and tmp/2/c.
            if (file == null) {
                newLocalBeans.add(bean);
            } else {
                newLocalBeans.add(file.getAbsolutePath());
            }
        }
        return newLocalBeans;
    }
}
