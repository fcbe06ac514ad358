/*
 * Runs local document uploads one at a time (maxConcurrent is 1) and then polls the server until
 * each uploaded document has been converted, publishing every status and progress change to
 * registered observers. startUpload either starts a FileTransfer at once or parks the doc with its
 * folder id in pendingQueue. docInfos holds the docs occupying a slot, and transfers holds their
 * FileTransfer objects, both keyed by path. When an upload completes, UploadCallback hands the doc
 * to CoverHandler, which polls conversion progress until it succeeds, fails or is cancelled. Each
 * path that frees a slot removes the doc from docInfos and calls uploadNextPending.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.zalrerex.cloudlivepublish.scan.DocScanner;
import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.interfaces.IUploadDoc;
import com.zalrerex.cloudlivepublish.model.FileTransfer;
import com.zalrerex.cloudlivepublish.model.bean.LocalDocInfoBean;
import com.zalrerex.cloudlivepublish.model.bean.UploadDocDataBean;
import com.zalrerex.cloudlivepublish.model.gson.CoverProgressGson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Desc 文件上传管理器(单例模式)
 * @FileName UploadLocalDocManager.java
 */
public class UploadLocalDocManager {
    /**
     * CoverHandler reaches the manager's maps and observers through this field, because as a
     * static nested class it has no outer reference.
     */
    private static UploadLocalDocManager instance;

    /**
     * Polled in FIFO order. A doc stopped while waiting stays in the queue until it is reached,
     * and is then skipped because its status is no longer 3.
     */
    private ConcurrentLinkedQueue<Pair<String, LocalDocInfoBean>> pendingQueue = new ConcurrentLinkedQueue<>(); // 待执行任务队列(String是上传到的文件夹id, LoaclDocInfoBean是本地文件列表数据实体)
    /**
     * Compared against docInfos.size(), so a slot stays taken through both the upload and the
     * conversion polling, not just the transfer.
     */
    private int maxConcurrent = 1;  // 同时执行任务数最大值

    private CopyOnWriteArrayList<IUploadDoc.IUploadObserver> observers; // 监听者列表
    /**
     * A doc stays here from uploadDoc until its upload fails, its conversion succeeds or fails, or
     * it is stopped, so the size is the number of busy slots.
     */
    private ConcurrentHashMap<String, LocalDocInfoBean> docInfos;        // 文件信息
    /**
     * Lets stopUploadOrCover find and cancel the running transfer for a path.
     */
    private ConcurrentHashMap<String, FileTransfer> transfers;          // 文件传输队列

    /**
     * Handler() without a Looper argument binds to the Looper of the thread that first calls
     * getInstance, so all conversion messages are handled on that thread.
     */
    private Handler handler; // 更新上传，转码进度的主线程handler

    private UploadLocalDocManager() {
        observers = new CopyOnWriteArrayList<>();
        docInfos = new ConcurrentHashMap<>();
        transfers = new ConcurrentHashMap<>();
        handler = new CoverHandler();
    }

    /**
     * Puts the doc in docInfos before the transfer starts so it counts against maxConcurrent, and
     * registers the FileTransfer under the same path so a stop can cancel it. Only this one path
     * is sent per transfer.
     */
    private void uploadDoc(String folderId, LocalDocInfoBean doc) {
        docInfos.put(doc.getPath(), doc);
        // 上传的文件路径列表
        FileTransfer fileTransfer = new FileTransfer();
        List<String> paths = new ArrayList<>();
        paths.add(doc.getPath());

        // Status 4 marks an active upload; observers see it before any progress arrives.
        doc.setStatus(4);
        notifyObserver(doc);
        transfers.put(doc.getPath(), fileTransfer);
        fileTransfer.uploadFiles(folderId, paths, new UploadCallback(doc));
    }

    /**
     * Starts queued tasks while a slot is free. Every path that frees a slot calls this; a task
     * stopped while queued is no longer status 3 and is dropped.
     */
    private void uploadNextPending() {
        // Example with maxConcurrent 1: while one doc is converting, size is 1 and the loop does
        // nothing. Once that doc is removed, size 0 lets one queued doc start, which makes size 1
        // again and ends the loop.
        while (docInfos.size() < maxConcurrent && !pendingQueue.isEmpty()) {
            Pair<String, LocalDocInfoBean> docPair = pendingQueue.poll();
            // Entries not at status 3 are discarded rather than re-queued, so a doc stopped while
            // waiting never restarts from the queue.
            if (docPair.second.getStatus() == 3) uploadDoc(docPair.first, docPair.second);
        }
    }

    public static UploadLocalDocManager getInstance() {
        if (instance == null) {
            synchronized (UploadLocalDocManager.class) {
                if (instance == null) {
                    instance = new UploadLocalDocManager();
                }
            }
        }
        return instance;
    }

    public void addObserver(IUploadDoc.IUploadObserver observer) {
        observers.add(observer);
    }

    /**
     * True if any doc currently in docInfos is at 4, 3 or 7; docs that exist only in pendingQueue
     * are not examined.
     */
    public boolean isUploading() {
        for (LocalDocInfoBean doc : docInfos.values()) {
            if (doc.getStatus() == 4 ||
                    doc.getStatus() == 3 ||
                    doc.getStatus() == 7
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every observer synchronously on the caller's thread. The copy-on-write list lets
     * observers be added or cleared while this loop runs.
     */
    public void notifyObserver(LocalDocInfoBean doc) {
        for (IUploadDoc.IUploadObserver observer : observers) {
            observer.onUploadInfoChange(doc);
        }
    }

    public void removeAllObserver() {
        observers.clear();
    }

    // 上传文件到服务器
    public void startUpload(String folderId, String authToken, LocalDocInfoBean doc) {
        // 如果已经准备上传或者正在上传则直接返回
        if (doc.getStatus() == 4 || doc.getStatus() == 3 || doc.getStatus() == 7) {
            // A doc that is already queued, uploading or converting is ignored, so repeated calls
            // do not add duplicates.
            return;
        }
        // 超过最大执行任务数, 添加到等待队列
        if (docInfos.size() >= maxConcurrent) {
            // The queued doc is announced at status 3 but is not added to docInfos until
            // uploadNextPending starts it.
            doc.setStatus(3);
            notifyObserver(doc);
            Pair<String, LocalDocInfoBean> pair = new Pair<>(folderId, doc);
            pendingQueue.offer(pair);
        } else { // 如果还有可以任务数,则直接上传
            uploadDoc(folderId, doc);
        }
    }

    /**
     * 提供外界,停止所有文件的上传或转换动作
     */
    public void stopAll() {
        // Walks the scanner's full list; stopUploadOrCover ignores any doc that is not at 3, 4 or
        // 7.
        List<LocalDocInfoBean> docs = DocScanner.getDocList();
        for (LocalDocInfoBean doc : docs) {
            stopUploadOrCover(doc);
        }
    }

    /**
     * 提供外界,停止该文件的上传动作
     */
    public void stopUploadOrCover(LocalDocInfoBean doc) {
        if (doc == null || !(doc.getStatus() == 4 || doc.getStatus() == 3 || doc.getStatus() == 7)) {
            return;
        }
        // Queued and uploading docs are stopped here directly. Status 2 is set first, so if this
        // doc is still in pendingQueue, the uploadNextPending call below skips it.
        if (doc.getStatus() == 4 || doc.getStatus() == 3) {
            doc.setStatus(2);
            FileTransfer fileTransfer = transfers.remove(doc.getPath());
            if (fileTransfer != null) {
                fileTransfer.cancel();
            }
            doc.setProgress(0);
            // A queued doc was never put in docInfos, so this removal only frees a slot when the
            // doc was uploading.
            if (docInfos.containsKey(doc.getPath())) {
                docInfos.remove(doc.getPath());
            }
            notifyObserver(doc);
            uploadNextPending();
        } else {
            // A converting doc (7) is stopped on the handler's thread through message 5, which
            // disposes the poll and frees the slot there.
            handler.sendMessage(handler.obtainMessage(5));
        }
    }

    /**
     * 功能:更新封面转换列表进度
     */
    static class CoverHandler extends Handler {

        /**
         * The in-flight progress request, kept so message 5 can dispose it. It is cleared as soon
         * as a reply or an error arrives.
         */
        private Disposable progressSubscription;
        /**
         * Only one doc is tracked. Each message 1 replaces it, and messages 2 to 5 act on
         * whichever doc was last set here.
         */
        private LocalDocInfoBean currentDoc;

        @Override
        public void handleMessage(Message msg) {
            // Message 1 sends one progress request. Its reply posts 4 on success, 3 on failure or
            // request error, or 2 plus a delayed 1 while converting. Polling therefore repeats
            // until a final reply arrives or message 5 removes the pending 1.
            switch (msg.what) {
                // 开始转换
                case 1:
                    currentDoc = (LocalDocInfoBean) msg.obj;

                    if (currentDoc != null) {
                        // Repeat polls carry a doc already at 7, so observers are told only on the
                        // first poll.
                        if (currentDoc.getStatus() != 7) {
                            currentDoc.setStatus(7);
                            instance.notifyObserver(currentDoc);
                        }

                        // Current time in seconds, sent with the single remote id of the doc.
                        long time = System.currentTimeMillis() / 1000;

                        // 请求封面转换进度数据
                        progressSubscription = ApiService.
                                getDocumentCovertProgress(time, Arrays.asList(currentDoc.getDocRemoteId())).
                                map(new Function<CoverProgressGson, CoverProgressGson>() {

                                    @Override
                                    public CoverProgressGson apply(@NonNull CoverProgressGson progressGson) throws Exception {
                                        final CoverProgressGson.DataBeanX dataBeanX = progressGson.getData();
                                        // Runs on the io thread and maps the server's conversion
                                        // status to local code 34, 33 or 0. Any other status
                                        // leaves the server's code, which matches no case in the
                                        // subscriber, so no further message is posted.
                                        switch (dataBeanX.getData().getStatus()) {
                                            case CoverProgressGson.DataBeanX.DataBean.STATUS_ERROR:
                                                progressGson.getData().setCode(34);
                                                break;
                                            case CoverProgressGson.DataBeanX.DataBean.STATUS_CONVERTING:
                                                progressGson.getData().setCode(33);
                                                break;
                                            case CoverProgressGson.DataBeanX.DataBean.STATUS_SUCCESS:
                                                progressGson.getData().setCode(0);
                                                break;
                                        }
                                        return progressGson;
                                    }
                                }).
                                subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread()).
                                subscribe(new Consumer<CoverProgressGson>() {
                                              @Override
                                              public void accept(@NonNull CoverProgressGson progressGson) throws Exception {
                                                  progressSubscription = null;

                                                  switch (progressGson.getData().getCode()) {
                                                      case 0: // 转换成功
                                                          // Progress is set to 100 before message 4; observers
                                                          // learn of it together with the status change there.
                                                          currentDoc.setProgress(100);
                                                          sendMessage(obtainMessage(4));
                                                          break;

                                                      case 34:
                                                          sendMessage(obtainMessage(3));
                                                          break;

                                                      case 33:
                                                          // 封面正在转换中
                                                          Message message = obtainMessage(2);
                                                          // The percent is truncated to an int; message 2
                                                          // notifies observers only if it differs from the
                                                          // stored progress.
                                                          message.arg1 = (int) progressGson.getData().getPercent();
                                                          sendMessage(message);

                                                          // 封装下一次的请求消息
                                                          Message nextMessage = obtainMessage(1);
                                                          nextMessage.obj = currentDoc;
                                                          // The next poll runs five seconds later unless
                                                          // message 5 removes it first.
                                                          sendMessageDelayed(nextMessage, 5000L);

                                                          break;

                                                  }
                                              }
                                          },
                                        new Consumer<Throwable>() {
                                            @Override
                                            public void accept(@NonNull Throwable throwable) throws Exception {
                                                progressSubscription = null;

                                                // Any request error is treated as a conversion
                                                // failure, with no retry.
                                                sendMessage(obtainMessage(3));
                                            }
                                        });
                    }
                    break;

                // 转换进度
                case 2:
                    int percent = msg.arg1;

                    // Skips unchanged values; for example, two polls that both report 40 give one
                    // update.
                    if (currentDoc.getProgress() != percent) {
                        currentDoc.setProgress(percent);
                        instance.notifyObserver(currentDoc);
                    }
                    break;

                // 转换成功
                case 4:
                    // Frees the slot and the transfer entry before announcing status 8, then
                    // starts the next queued doc.
                    final LocalDocInfoBean doc = currentDoc;
                    String path = doc.getPath();
                    if (instance.docInfos.containsKey(path)) {
                        instance.docInfos.remove(path);
                    }
                    if (instance.transfers.containsKey(path)) {
                        instance.transfers.remove(path);
                    }
                    if (doc.getStatus() != 8) {
                        doc.setStatus(8);
                        instance.notifyObserver(doc);
                    }
                    instance.uploadNextPending();
                    break;

                // 封面转换失败
                case 3:
                    // Same cleanup as on success, but the doc ends at status 9 and keeps its last
                    // progress value.
                    final LocalDocInfoBean failedDoc = currentDoc;
                    String failedPath = failedDoc.getPath();
                    if (instance.docInfos.containsKey(failedPath)) {
                        instance.docInfos.remove(failedPath);
                    }
                    if (instance.transfers.containsKey(failedPath)) {
                        instance.transfers.remove(failedPath);
                    }
                    if (failedDoc.getStatus() != 9) {
                        failedDoc.setStatus(9);
                        instance.notifyObserver(failedDoc);
                    }
                    instance.uploadNextPending();
                    break;

                // 取消请求
                case 5:
                    // Dispose the live request and drop queued poll and progress messages, so no
                    // later callback updates this doc again; it is stopped (2), as a cancelled
                    // upload is.
                    if (progressSubscription != null) {
                        progressSubscription.dispose();
                        progressSubscription = null;
                    }

                    removeMessages(1);
                    removeMessages(2);

                    currentDoc.setStatus(2);
                    currentDoc.setProgress(0);
                    if (instance.docInfos.containsKey(currentDoc.getPath())) {
                        instance.docInfos.remove(currentDoc.getPath());
                    }

                    instance.notifyObserver(currentDoc);
                    instance.uploadNextPending();
                    break;
            }
        }

    }

    /**
     * Created for each upload in uploadDoc and bound to one doc; relays transfer events into the
     * shared maps and to the observers.
     */
    class UploadCallback implements FileTransfer.UpLoadCallback {
        private LocalDocInfoBean doc;
        /**
         * Explicit alias for the outer manager, used for every map, handler and observer access.
         */
        private UploadLocalDocManager manager = UploadLocalDocManager.this;

        public UploadCallback(LocalDocInfoBean doc) {
            this.doc = doc;
        }

        @Override
        public void onUpLoadComplete(List<UploadDocDataBean> resultBeanList) {
            // Status 7 with progress 0 is announced first, then the remote id is stored and
            // message 1 starts polling. CoverHandler's first poll finds status 7 already set and
            // sends no second notice.
            doc.setStatus(7);
            doc.setProgress(0);
            manager.notifyObserver(doc);

            // Uses the first result, matching the single path sent in uploadDoc.
            doc.setDocRemoteId(resultBeanList.get(0).id);

            // 启动文件转换进度跟踪
            Message message = manager.handler.obtainMessage(1);
            message.obj = doc;
            manager.handler.sendMessage(message);
        }

        @Override
        public void onUpLoadFail(String errmsg) {
            // A failed upload frees its slot and ends at status 5 with its progress left as it
            // was; the next queued doc then starts.
            String path = doc.getPath();
            if (manager.docInfos.containsKey(path)) {
                manager.docInfos.remove(path);
            }
            if (manager.transfers.containsKey(path)) {
                manager.transfers.remove(path);
            }

            doc.setStatus(5);
            manager.notifyObserver(doc);
            manager.uploadNextPending();
        }

        @Override
        public void onUpLoadProgress(int progress) {
            // Only changed values reach observers.
            if (doc.getProgress() != progress) {
                doc.setProgress(progress);
                manager.notifyObserver(doc);
            }
        }
    }

}
