/*
 * Queues course resource uploads and runs them with at most maxUploadingCount at a time. init
 * loads the courses from the database into allUploadInfos and indexes them by course id in
 * uploadInfoMap. upload then either submits an UploadTaskImpl to the shared pool or parks the
 * course in waitUploadQueue. When a task reports through onUploadFinished, or pause frees a slot,
 * uploadNextWaiting starts one waiting course. buildVODResRecord appends zip resource records on a
 * single-thread executor, and every status change is pushed through UploadResponse. init is
 * expected to run before the methods that use allUploadInfos, since that field is only assigned
 * there, and release tears down the pool, collections and singleton.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.content.Context;
import android.util.Log;

import com.zalrerex.cloudlivepublish.common.CourseResDBController;
import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;
import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.cloudlivepublish.vod.ListenerManger;
import com.zalrerex.cloudlivepublish.vod.UploadResponse;
import com.zalrerex.cloudlivepublish.vod.UploadTaskImpl;
import com.zalrerex.cloudlivepublish.vod.events.OnCourseUploadStatusChangeListener;
import com.zalrerex.cloudlivepublish.vod.interfaces.IUploadTask;
import com.zalrerex.cloudlivepublish.vod.interfaces.IUploader;
import com.zalrerex.common.utils.FileUtils;
import com.zalrerex.common.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves both as the finish listener handed to each UploadTaskImpl and as the IUploader facade;
 * most state-changing methods synchronize on this instance, so each queue check and its matching
 * add or remove happen together.
 */
public class VODResManager implements IUploadTask.OnUploadTaskFinishListener, IUploader {
    private static VODResManager instance;
    static String logTag = VODResManager.class.getName();
    /**
     * Caps concurrent uploads; it sizes the upload pool, sets the initial capacity of the task and
     * future maps (3 << 1 = 6), and is the threshold in upload and uploadNextWaiting.
     */
    private static int maxUploadingCount = 3;
    private static Context appContext;
    /**
     * One worker thread with an unbounded queue, so buildVODResRecord jobs run one at a time in
     * submission order.
     */
    private static ThreadPoolExecutor singleExecutor = new ThreadPoolExecutor(1, 1,
            60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Filled by init and by buildVODResRecord for new courses; every String-id overload resolves
     * through it.
     */
    Map<String, CourseUploadInfo> uploadInfoMap;
    /**
     * Courses waiting for a free slot: upload adds here, uploadNextWaiting polls, and pause
     * removes a course that is not yet running.
     */
    private ConcurrentLinkedQueue<CourseUploadInfo> waitUploadQueue;
    /**
     * Holds courses whose task was submitted; entries leave only in onUploadFinished or release,
     * so a paused task still occupies a slot until it reports back.
     */
    private ConcurrentLinkedQueue<CourseUploadInfo> uploadingQueue;
    /**
     * Keyed by course id so pause can reach the running task's cancel.
     */
    private ConcurrentHashMap<String, IUploadTask> uploadingTaskMap;
    /**
     * Keyed by course id so onUploadFinished can cancel and drop the task's Future.
     */
    private ConcurrentHashMap<String, Future<?>> uploadingFutureMap;
    private static ExecutorService uploadExecutor = Executors.newFixedThreadPool(maxUploadingCount);
    CourseResDBController dbController;
    private UploadResponse uploadResponse;


    /**
     * The database list for the bid passed to init, or an empty CopyOnWriteArrayList when the
     * query returns null; pauseAll and uploadAll iterate it.
     */
    List<CourseUploadInfo> allUploadInfos;

    public VODResManager(Context context) {
        appContext = context.getApplicationContext();
        uploadInfoMap = new ConcurrentHashMap<>();
        waitUploadQueue = new ConcurrentLinkedQueue<>();
        uploadingQueue = new ConcurrentLinkedQueue<>();
        uploadingTaskMap = new ConcurrentHashMap<>(maxUploadingCount << 1);
        uploadingFutureMap = new ConcurrentHashMap<>(maxUploadingCount << 1);
        // release() shuts the shared pool down; a manager made after it needs a new one.
        if (uploadExecutor == null) {
            uploadExecutor = Executors.newFixedThreadPool(maxUploadingCount);
        }
        dbController = CourseResDBController.getInstance(context);
        uploadResponse = new UploadResponse(context, dbController);
    }

    /**
     * Notifies listeners of status 6 before submitting, and stores the Future after submit; null
     * data and a course already in uploadingQueue (by equals) are ignored.
     */
    private synchronized void startUpload(CourseUploadInfo data) {
        if (data == null)
            return;
        if (uploadingQueue.contains(data)) {
            return;
        }
        uploadingQueue.add(data);
        UploadTaskImpl uploadTask = new UploadTaskImpl(appContext, data, uploadResponse, this);
        uploadingTaskMap.put(data.getCourseId(), uploadTask);
        data.setStatus(6);
        notifyStatusChanged(data);
        Future<?> future = uploadExecutor.submit(uploadTask);
        uploadingFutureMap.put(data.getCourseId(), future);
    }

    /**
     * Starts at most one waiting course per call, and only while fewer than maxUploadingCount
     * courses run.
     */
    private void uploadNextWaiting() {
        // Both callers are synchronized, so the size check and poll run under the instance lock.
        if (uploadingQueue.size() < maxUploadingCount && !waitUploadQueue.isEmpty()) {
            CourseUploadInfo waitUpload = waitUploadQueue.poll();
            startUpload(waitUpload);
        }
    }

    private synchronized void notifyStatusChanged(CourseUploadInfo data) {
        // Every status change here is reported through UploadResponse, with null as the second
        // argument.
        uploadResponse.onStatusChanged(data, null);
    }

    /**
     * Lazy double-checked singleton; only the first caller's application context is used, and
     * later contexts are ignored.
     */
    public static VODResManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VODResManager.class) {
                if (instance == null) {
                    instance = new VODResManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 补生成录播资源记录 或者 生成新的课程记录
     *
     * @param liveId
     */
    public synchronized void buildVODResRecord(final String liveId, final CourseBean courseBean, final UploadServerBean serverBean, final Callback callback) {
        // A course currently in uploadingQueue is paused first, which cancels its task before
        // another resource is added.
        CourseUploadInfo info;
        info = getCourseUploadInfo(courseBean.courseId);
        if (info != null && uploadingQueue.contains(info)) {
            pause(info);
        }
        // The work runs on singleExecutor, so this method returns before the callback, and the
        // callback runs on that worker thread.
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For liveId "L1" the path becomes the live folder for the course and "L1",
                    // followed by the separator and "L1_1.zip".
                    String filePath = new StringBuilder(VODConfig.getLiveVODResFoldPath(courseBean.courseId, liveId)).append(File.separator).append(liveId).append("_1.zip").toString();
                    VODResInfo courseInfo = new VODResInfo(courseBean.courseId, liveId, 1, 0, 0, filePath);
                    // The lookup is repeated inside the job because an earlier queued job may
                    // already have created this course.
                    CourseUploadInfo uploadInfo = getCourseUploadInfo(courseBean.courseId);
                    if (uploadInfo == null) {
                        uploadInfo = new CourseUploadInfo();
                        uploadInfo.setCourseId(courseBean.courseId);
                        uploadInfo.setTitle(courseBean.courseName);
                        uploadInfo.setBid(courseBean.bid);
                        uploadInfo.setEndTime(TimeUtils.formatStringTime(courseBean.detailEndTime));
                        uploadInfo.setFinishSize(0);
                        uploadInfo.setTotalSize(0);
                        // A new course starts at status 1 with zero sizes and is written to the
                        // database before it is added to the in-memory list and map.
                        uploadInfo.setStatus(1);
                        dbController.addCourseUploadInfo(uploadInfo);
                        allUploadInfos.add(uploadInfo);
                        uploadInfoMap.put(courseBean.courseId, uploadInfo);
                    }

                    // 添加一个课程
                    List<VODResInfo> liveInfoList = uploadInfo.getLiveInfoList();
                    if (liveInfoList == null) {
                        liveInfoList = new ArrayList<>();
                        uploadInfo.setLiveInfoList(liveInfoList);
                    }
                    // Repeated calls with the same liveId append another record; nothing here
                    // checks for an existing one.
                    liveInfoList.add(courseInfo);
                    dbController.addLiveResInfo(courseInfo);
                    if (callback != null) {
                        callback.onSuccess(uploadInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * Pauses an uploading course first so its task is cancelled, then drops it from the map, the
     * list and the database, and deletes its resource folder on disk.
     */
    public synchronized void deleteCourseData(CourseUploadInfo data) {
        if (data == null) return;
        if (isUploading(data)) {
            pause(data);
        }
        uploadInfoMap.remove(data.getCourseId());
        allUploadInfos.remove(data);
        dbController.deleteCourseUploadInfo(data.getCourseId());
        FileUtils.deleteDirectory(VODConfig.getCourseVODResFoldPath(data.getCourseId()));
    }

    /**
     * An unknown course id is ignored.
     */
    public synchronized void deleteCourseData(String courseId) {
        CourseUploadInfo uploadInfo = getCourseUploadInfo(courseId);
        if (uploadInfo != null) {
            deleteCourseData(uploadInfo);
        }
    }

    public List<CourseUploadInfo> getAllCourseUploadInfo() {
        // Returns the live list, not a copy; it is null before init and after release.
        return allUploadInfos;
    }

    public CourseUploadInfo getCourseUploadInfo(String courseId) {
        return uploadInfoMap.get(courseId);
    }


    /**
     * The bid is queried as a string; if two loaded courses share an id, the later one wins in
     * uploadInfoMap.
     */
    public void init(int bid) {
        allUploadInfos = dbController.getCourseUploadInfos(String.valueOf(bid));
        if (allUploadInfos == null) {
            allUploadInfos = new CopyOnWriteArrayList<>();
        } else {
            for (CourseUploadInfo uploadInfo : allUploadInfos) {
                uploadInfoMap.put(uploadInfo.getCourseId(), uploadInfo);
            }
        }
    }

    public boolean isLiveUnFinished(CourseUploadInfo data) {
        if (data == null) return false;
        // Status 0 makes upload return without queuing.
        return data.getStatus() == 0;
    }

    public boolean isUploading(CourseUploadInfo data) {
        if (data == null) return false;
        // Statuses 7, 6 and 2 count as uploading; upload also sets 6 on courses it parks in the
        // wait queue, so waiting courses count too.
        return data.getStatus() == 7
                || data.getStatus() == 6
                || data.getStatus() == 2;
    }

    public boolean isUploading(String courseId) {
        if (uploadInfoMap != null) {
            return isUploading(uploadInfoMap.get(courseId));
        }
        return false;
    }

    @Override
    public synchronized void onUploadFinished(final CourseUploadInfo uploadInfo) {
        // Cancels the Future with interrupt; exceptions are swallowed so the cleanup below always
        // runs.
        try {
            Future<?> future = uploadingFutureMap.get(uploadInfo.getCourseId());
            if (future != null) {
                future.cancel(true);
            }
        } catch (Exception e) {

        }
        // The slot is freed before uploadNextWaiting runs, so the size check can see room.
        uploadingQueue.remove(uploadInfo);
        uploadingTaskMap.remove(uploadInfo.getCourseId());
        uploadingFutureMap.remove(uploadInfo.getCourseId());
        uploadNextWaiting();
    }

    @Override
    public synchronized void pause(final CourseUploadInfo uploadInfo) {
        if (uploadInfo == null) return;
        // Status 5 is set first; then a waiting course leaves waitUploadQueue, or a running one
        // has its task cancelled, and listeners are notified in both cases.
        uploadInfo.setStatus(5);
        if (!uploadingTaskMap.containsKey(uploadInfo.getCourseId())) {
            if (waitUploadQueue.contains(uploadInfo)) {
                waitUploadQueue.remove(uploadInfo);
            }
        } else {
            IUploadTask task = uploadingTaskMap.get(uploadInfo.getCourseId());
            if (task != null) {
                task.cancel();
            }
        }
        notifyStatusChanged(uploadInfo);
        // The paused course stays in uploadingQueue, so another course starts here only if fewer
        // than maxUploadingCount are counted even with it included.
        uploadNextWaiting();
    }

    @Override
    public synchronized void pause(String courseId) {
        if (uploadInfoMap != null) {
            pause(uploadInfoMap.get(courseId));
        }
    }

    @Override
    public void pauseAll() {
        if (allUploadInfos != null) {
            for (CourseUploadInfo item : allUploadInfos) {
                pause(item);
            }
        }
    }

    @Override
    public void reUpload(CourseUploadInfo data) {
        if (data == null) return;
        data.setFinishSize(0);
        data.setStatus(6);
        dbController.updateCourseUploadInfo(data.getCourseId(), data.getTotalSize(), data.getFinishSize(), data.getStatus());
        List<VODResInfo> list = data.getLiveInfoList();
        for (VODResInfo liveInfo : list) {
            // Only entries in state 9 are reset to state 3 with finish size 0; for example, with
            // entries in states 9 and 3, only the first changes.
            if (liveInfo.getState() == 9) {
                liveInfo.setFinishSize(0);
                liveInfo.setState(3);
                dbController.updateLiveResInfo(liveInfo.getLiveId(), liveInfo.getTotalSize(), liveInfo.getFinishSize(), liveInfo.getState());
            }
        }
        notifyStatusChanged(data);
        upload(data);
    }

    @Override
    public void reUpload(String courseId) {
        if (uploadInfoMap != null) {
            reUpload(uploadInfoMap.get(courseId));
        }
    }

    public void release() {
        // pauseAll runs first while the maps still exist; shutdownNow then interrupts running
        // tasks, and clearing instance makes the next getInstance build a new manager.
        pauseAll();
        if (uploadExecutor != null) {
            uploadExecutor.shutdownNow();
            uploadExecutor = null;
        }
        if (uploadInfoMap != null) {
            uploadInfoMap.clear();
            uploadInfoMap = null;
        }
        if (waitUploadQueue != null) {
            waitUploadQueue.clear();
            waitUploadQueue = null;
        }
        if (uploadingQueue != null) {
            uploadingQueue.clear();
            uploadingQueue = null;
        }
        if (uploadingTaskMap != null) {
            uploadingTaskMap.clear();
            uploadingTaskMap = null;
        }
        if (uploadingFutureMap != null) {
            uploadingFutureMap.clear();
            uploadingFutureMap = null;
        }
        if (allUploadInfos != null) {
            allUploadInfos.clear();
            allUploadInfos = null;
        }
        ListenerManger.removeAllListener();
        instance = null;
    }

    public void removeAllOnCourseUploadStateListener() {
        // Removes the status listeners of every course at once.
        ListenerManger.removeAllListener();
    }

    public void setOnCourseUploadStatusListener(String courseId, OnCourseUploadStatusChangeListener listener) {
        // A null listener removes the course's registration instead of storing null.
        if (listener == null) {
            ListenerManger.removeListener(courseId);
        } else {
            ListenerManger.putListener(courseId, listener);
        }
    }


    @Override
    public synchronized void upload(CourseUploadInfo data) {
        if (data == null) return;
        Log.i(logTag,
                "upload...state:" + data.getStatus() +
                        ",uploadingQueue.contains:" + uploadingQueue.contains(data) +
                        ",waitUploadQueue.contains:" + waitUploadQueue.contains(data));
        if (isLiveUnFinished(data)) {
            //正在直播中
            return;
        }
        // A course is skipped if it is uploading and running, or already waiting; a paused course
        // still in uploadingQueue passes this check, and startUpload then returns without change.
        if (isUploading(data) && uploadingQueue.contains(data)) return;
        if (waitUploadQueue.contains(data)) return;

        // For example, with 3 courses running, a 4th gets status 6, is notified and waits;
        // otherwise it starts at once.
        if (uploadingQueue.size() >= maxUploadingCount) {
            data.setStatus(6);
            notifyStatusChanged(data);
            waitUploadQueue.add(data);
        } else {
            startUpload(data);
        }
    }

    @Override
    public synchronized void upload(String courseId) {
        // Unknown course ids are ignored.
        CourseUploadInfo info = uploadInfoMap.get(courseId);
        if (info != null)
            upload(info);
    }

    @Override
    public void uploadAll() {
        if (allUploadInfos != null) {
            for (CourseUploadInfo uploadInfo : allUploadInfos) {
                upload(uploadInfo);
            }
        }
    }

    /**
     * Receives buildVODResRecord's outcome on the singleExecutor thread.
     */
    public interface Callback {
        void onSuccess(CourseUploadInfo uploadInfo);

        void onError(String error);
    }
}
