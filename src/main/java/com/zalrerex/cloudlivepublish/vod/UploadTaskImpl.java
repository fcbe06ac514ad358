/*
 * Compresses and then uploads every resource of one course, tracking progress as numeric states: 2
 * compressing, 3 compressed, 5 paused, 7 uploading, 8 failed, 9 done. run zips each resource not
 * yet in state 9, sets the course to 7 and calls preformUpload, which starts the first pending
 * resource from a shared iterator. Each resource fetches a server through ApiService, and
 * UploadServerConsumer hands it to an upload action that calls back onProgress, onFinish,
 * onFailed, onAborted or onCancel. onFinish takes the next pending resource from the same
 * iterator, so resources upload one after another. Every state change goes through the
 * UploadResponse, and each terminal outcome tells the finish listener.
 */
package com.zalrerex.cloudlivepublish.vod;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.support.annotation.NonNull;

import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;
import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.cloudlivepublish.vod.action.IUploadAction;
import com.zalrerex.cloudlivepublish.vod.events.CancelledHandler;
import com.zalrerex.cloudlivepublish.vod.events.OnUploadStatusListener;
import com.zalrerex.cloudlivepublish.vod.exceptions.CancelledException;
import com.zalrerex.cloudlivepublish.vod.exceptions.FileNotCompressException;
import com.zalrerex.cloudlivepublish.vod.interfaces.IUploadTask;
import com.zalrerex.common.utils.ZipUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class UploadTaskImpl implements CancelledHandler, OnUploadStatusListener, IUploadTask, Runnable {
    private static String className = UploadTaskImpl.class.getName();

    private CourseUploadInfo courseInfo;
    private UploadResponse responseHandler;
    /**
     * Cursor shared by preformUpload and onFinish; each preformUpload call replaces it, restarting
     * the walk from the first resource.
     */
    private Iterator<VODResInfo> resIterator;
    private OnUploadTaskFinishListener finishListener;

    private volatile boolean canceled = false;
    /**
     * Guards the throttled notification in onProgress so that concurrent progress callbacks don't
     * both notify.
     */
    private volatile AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Start of the throttle window; set at construction, so progress in the first second after
     * creation is not reported.
     */
    private long lastProgressTime = System.currentTimeMillis();
    IUploadAction uploadAction;
    protected WeakReference<Context> contextRef;

    public UploadTaskImpl(@NonNull Context context, @NonNull CourseUploadInfo courseUploadInfo, UploadResponse responseHandler, OnUploadTaskFinishListener finishListener) {
        this.courseInfo = courseUploadInfo;
        // The application context is held weakly and later passed to the OSS action.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.responseHandler = responseHandler;
        this.finishListener = finishListener;
    }

    //取下一个未上传完成（状态不为9）的资源
    private VODResInfo nextPendingRes() {
        if (resIterator == null || !resIterator.hasNext()) {
            return null;
        }

        VODResInfo liveInfo;
        while (resIterator.hasNext()) {
            liveInfo = resIterator.next();
            if (liveInfo.getState() != 9) {
                return liveInfo;
            }
        }
        return null;
    }

    private void notifyStatus(CourseUploadInfo courseInfo, VODResInfo liveInfo) {
        if (responseHandler != null) {
            responseHandler.onStatusChanged(courseInfo, liveInfo);
        }
    }

    private void uploadRes(VODResInfo liveInfo) throws Exception {
        //状态小于3表示尚未压缩完成
        if (liveInfo == null || liveInfo.getState() < 3) {
            // The exception propagates to preformUpload or onFinish, which then marks the resource
            // failed.
            throw new FileNotCompressException();
        }
        // The result arrives asynchronously in UploadServerConsumer; errors, including an invalid
        // bean rejected in map, arrive in the error consumer, which marks the resource failed.
        ApiService.getUploadVodResUrl(liveInfo.getLiveId())
                .map(new Function<UploadServerBean, UploadServerBean>() {
                    @Override
                    public UploadServerBean apply(UploadServerBean uploadServerBean) throws Exception {
                        if (uploadServerBean == null || !uploadServerBean.isValiable()) {
                            throw new NetworkErrorException("不可用的FTP服务器信息");
                        }
                        return uploadServerBean;
                    }
                })
                .subscribe(new UploadServerConsumer(this, liveInfo),
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                onFailed(liveInfo);
                            }
                        });
    }

    @Override
    public void cancel() {
        // The flag is checked before compression and between resources, and the running action is
        // also told to cancel.
        canceled = true;
        if (uploadAction != null) {
            uploadAction.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        // An interrupt of the current thread counts as a cancellation too.
        return canceled || Thread.currentThread().isInterrupted();
    }

    @Override
    public void onAborted(VODResInfo liveInfo) {
        //上传被中断
        if (courseInfo != null) {
            // Course and resource both go to 5; the finish listener is told even when courseInfo
            // is null.
            courseInfo.setStatus(5);
            if (liveInfo != null) {
                liveInfo.setState(5);
            }
            notifyStatus(courseInfo, liveInfo);
        }
        if (finishListener != null) {
            finishListener.onUploadFinished(this.courseInfo);
        }
    }

    @Override
    public void onCancel(VODResInfo liveInfo) {
        // Acts only after cancel() or an interrupt of the worker thread. Only state 7 is reset to
        // 5; other states such as 8 or 9 are kept.
        if (isCanceled()) {
            if (courseInfo.getStatus() == 7) {
                courseInfo.setStatus(5);
            }
            if (liveInfo != null) {
                if (liveInfo.getState() == 7) {
                    liveInfo.setState(5);
                }
            }
            notifyStatus(courseInfo, liveInfo);
            //复位cancel状态
            canceled = false;
            // The finish listener is told only when cancellation was in effect; otherwise the
            // whole call does nothing.
            if (finishListener != null) {
                finishListener.onUploadFinished(this.courseInfo);
            }
        }
    }

    @Override
    public void onFailed(VODResInfo liveInfo) {
        //上传遇到错误
        if (courseInfo != null) {
            // Failure is state 8 for both; run passes null here, so only the course changes.
            courseInfo.setStatus(8);
            if (liveInfo != null) {
                liveInfo.setState(8);
            }
            notifyStatus(courseInfo, liveInfo);
        }
        if (finishListener != null) {
            finishListener.onUploadFinished(this.courseInfo);
        }
    }

    @Override
    public void onFinish(VODResInfo liveInfo) {
        //直播上传结束
        liveInfo.setState(9);
        // A resource-only notice is persisted but not sent to listeners, since UploadResponse
        // posts only course info.
        notifyStatus(null, liveInfo);

        // Continues the chain from the shared iterator; the course reaches 9 only once no resource
        // is pending.
        liveInfo = nextPendingRes();
        if (liveInfo != null) {
            try {
                if (isCanceled()) {
                    onCancel(liveInfo);
                    return;
                }
                uploadRes(liveInfo);
            } catch (Exception e) {
                e.printStackTrace();
                onFailed(liveInfo);
            }
        } else {
            //课程文件上传结束
            courseInfo.setStatus(9);
            notifyStatus(courseInfo, null);
            if (finishListener != null) {
                finishListener.onUploadFinished(this.courseInfo);
            }
        }
    }

    @Override
    public void onProgress(VODResInfo liveInfo, long finSize) {
        //更新当前上传进度
        if (liveInfo == null) {
            return;
        }
        // Each finSize is added to the course total, so it counts as bytes since the previous
        // call: 100 then 50 adds 150.
        courseInfo.setFinishSize(courseInfo.getFinishSize() + finSize);
        if (courseInfo.getStatus() != 7) {
            courseInfo.setStatus(7);
        }
        if (liveInfo.getState() != 7) {
            liveInfo.setState(7);
        }

        // A caller that finds processing set skips notifying rather than waiting. Notifies at most
        // once a second: with lastProgressTime at 10000, a call at 10800 is skipped and one at
        // 11001 notifies and moves the window.
        if (!processing.get()) {
            synchronized (this) {
                if (!processing.get()) {
                    processing.set(true);
                    long nowTime = System.currentTimeMillis();
                    if (nowTime - lastProgressTime > 1000) {
                        notifyStatus(courseInfo, liveInfo);
                        lastProgressTime = nowTime;
                    }
                    processing.set(false);
                }
            }
        }
    }

    /**
     * Starts only the first pending resource; the rest follow through onFinish. If none is
     * pending, nothing is notified.
     */
    public void preformUpload(CourseUploadInfo courseUploadInfo) {
        this.courseInfo = courseUploadInfo;
        resIterator = courseUploadInfo.getLiveInfoList().iterator();
        VODResInfo liveInfo = nextPendingRes();
        if (liveInfo != null) {
            try {
                if (isCanceled()) {
                    onCancel(liveInfo);
                    return;
                }
                uploadRes(liveInfo);
            } catch (Exception e) {
                e.printStackTrace();
                onFailed(liveInfo);
            }
        }
    }

    @Override
    public void run() {
        // A task cancelled before running does nothing and calls no listener.
        if (isCanceled()) {
            return;
        }

        try {
            //已经上传完成直接返回
            if (courseInfo.getStatus() == 9) {
                return;
            }

            boolean pending = false;
            for (VODResInfo liveInfo : courseInfo.getLiveInfoList()) {
                //待上传资源：压缩完成但是上传欧失败的；压缩过程中业务正常退出的；未开始
                if (liveInfo.getState() == 9) {
                    continue;
                }

                pending = true;
                try {
                    File destFile = new File(liveInfo.getFilePath());
                    // Recompresses when the resource never got past compressing, has no recorded
                    // size, or its zip is missing or empty.
                    if (liveInfo.getState() == 1 ||
                            liveInfo.getState() == 2 ||
                            liveInfo.getTotalSize() <= 0 ||
                            !destFile.exists() ||
                            destFile.length() <= 0) {
                        //开始压缩文件
                        if (destFile.exists()) {
                            // An existing file is deleted before zipping; a missing one is created
                            // with its parent folders, and if mkdirs fails no file is created
                            // here.
                            destFile.delete();
                        } else {
                            File parent = destFile.getParentFile();
                            if (!parent.exists()) {
                                if (parent.mkdirs()) {
                                    destFile.createNewFile();
                                }
                            } else {
                                destFile.createNewFile();
                            }
                        }

                        if (isCanceled()) {
                            throw new CancelledException("stop compress file");
                        }

                        // The compressing notice fires only while the course is not yet in 2, so
                        // later resources in the same run never get state 2.
                        if (courseInfo.getStatus() != 2) {
                            courseInfo.setStatus(2);
                            liveInfo.setState(2);
                            notifyStatus(courseInfo, liveInfo);
                        }
                        // Zips the resource's folder from VODConfig into destFile.
                        ZipUtils.zipFile(VODConfig.getLiveVODResFold(liveInfo.getCourseId(), liveInfo.getLiveId()), destFile);
                        if (liveInfo.getState() != 3) {
                            // The compressed size is added to the course total: a course total of
                            // 500 and a 200 zip give 700, with the resource total set to 200.
                            long compressedSize = destFile.length();
                            liveInfo.setState(3);
                            courseInfo.setTotalSize(courseInfo.getTotalSize() + compressedSize);
                            liveInfo.setTotalSize(compressedSize);
                            notifyStatus(courseInfo, liveInfo);
                        }
                    }
                } catch (CancelledException ce) {
                    //取消压缩，课程状态复位
                    courseInfo.setStatus(1);
                    throw ce;
                } catch (Exception e) {
                    // Other errors reach the outer handler, which calls onFailed(null).
                    throw e;
                }
            }

            // Checked after all compression, so a cancel during the last zip stops before any
            // upload starts.
            if (isCanceled()) {
                throw new CancelledException();
            }

            // pending stays false only when every resource was already in state 9.
            if (!pending) {
                //上传完成
                courseInfo.setStatus(9);
                notifyStatus(courseInfo, null);
            } else {
                //压缩完成，变更为待上传状态
                courseInfo.setStatus(7);
                notifyStatus(courseInfo, null);
                // Runs on this thread; the uploads then continue in the action callbacks.
                preformUpload(courseInfo);
            }
        } catch (CancelledException e) {
            e.printStackTrace();
            // With null, only the course state is reset and reported.
            onCancel(null);
        } catch (Exception e) {
            e.printStackTrace();
            onFailed(null);
        }
    }

    @Override
    public void start() {
        // Clears the cancel flag and resumes the current action; compression is not redone here.
        canceled = false;
        if (uploadAction != null) {
            uploadAction.start();
        }
    }
}
