/*
 * Sends live-lesson commands to the server and tracks the live session around them. Each public
 * method gathers user, board or media data from DataRepository, asks CmdFactory for the JSON text
 * and hands it to postCmd. postCmd posts on an io thread and reports the result on the main
 * thread. A successful startLive sets isLiving, which drawing, PPT clearing and page turns
 * require. A successful stopLive clears isLiving, the start time, courseId and liveId. Timestamps
 * come from getTime, measured from the static mStartLiveTime.
 */
package com.zalrerex.cloudlivepublish.common;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.configs.HtConfig;
import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.MediaConfig;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.ResultBean;
import com.zalrerex.cloudlivepublish.model.bean.StreamSetting;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.model.gson.LiveGson;
import com.zalrerex.common.utils.LogUtils;
import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.model.PageBean;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * @description：指令类
 */
public class CmdSender {
    /**
     * 上课时间戳毫秒
     */
    public static long mStartLiveTime = 0;

    /**
     * Lazily created singleton. release drops it, so the next getInstance builds a new one with
     * empty courseId and liveId, while the static fields keep their values.
     */
    private static CmdSender instance;

    /**
     * Static flag set by a successful start and cleared by a successful stop. addDrawData,
     * clearPPT and gotoPage send nothing while it is false.
     */
    public static boolean isLiving = false;
    /**
     * courseId is set before the start command is posted, and liveId only after the server
     * answers. saveCmdFile does nothing until both are non-empty.
     */
    String courseId;
    String liveId;

    private CmdSender() {

    }

    public static CmdSender getInstance() {
        if (instance == null) {
            instance = new CmdSender();
        }
        return instance;
    }

    /**
     * 获取从上课至今的时间（秒）
     */
    public static float getTime() {
        // Returns 0 until a start time is set; otherwise it returns elapsed seconds rounded to two
        // decimals. For example, 12345 ms elapsed gives 12.345 * 100 = 1234.5, Math.round makes
        // 1235, and dividing by 100 yields 12.35.
        float time = 0;
        if (mStartLiveTime > 0) {
            time = Math.round((System.currentTimeMillis() - mStartLiveTime) / 1000.0f * 100) / 100.0f;
        }
        return time;
    }

    /**
     * 添加画笔数据
     */
    public void addDrawData(int pid, CDrawable drawable) {
        // Drawing is sent only while live, and only when CmdFactory could encode the drawable.
        if (isLiving) {
            UserBean user = DataRepository.getUser();
            String cmd = CmdFactory.getOperateCmd(user.xid, pid, getTime(), drawable);
            if (cmd != null) {
                postCmd(cmd, null);
            }
        }

    }

    /**
     * 摄像头模式下发送清课件指令
     *
     * @param pid
     * @param color
     */
    public void clearPPT(int pid, int color) {
        if (isLiving) {
            UserBean user = DataRepository.getUser();
            // CmdType.OPT_CODE_PRELOAD_CLEAR_DRAW becomes the operation code inside the page-load
            // content.
            String clearCmd = CmdFactory.clearPPT(user.xid, pid, color, getTime(), CmdType.OPT_CODE_PRELOAD_CLEAR_DRAW);
            LogUtils.i("清除PPT", clearCmd);
            postCmd(clearCmd, null);
        }
    }

    /**
     * @param pid
     */
    public void clearPage(int pid) {
        // Unlike clearPPT, this sends even when not live, and a missing user is sent as an empty
        // x.
        UserBean user = DataRepository.getUser();
        String clearPageCmd = CmdFactory.clearPage(pid, user != null ? user.xid : "", getTime());
        postCmd(clearPageCmd, null);
    }

    /**
     * 关闭摄像头
     */
    public void closeCamera() {
        UserBean user = DataRepository.getUser();
        // Without a user, no close command is sent.
        if (user != null) {
            String closeCameraCmd = CmdFactory.getOpenOrCloseCameraCmd(user.xid, getTime(), false);
            postCmd(closeCameraCmd, null);
        }
    }

    /**
     * 发送翻页指令
     */
    public void gotoPage(PageBean pageBean, int pageNum, boolean hdStatus, float currScrollY, float currDrawScale) {
        // Only the first document url is used. With none, the url stays empty and CmdFactory falls
        // back to a plain page-1 board load.
        if (isLiving && pageBean != null) {
            int pid = pageBean.getPid();
            int color = pageBean.getColor();
            List<String> urlList = pageBean.getDocUrlList();
            String url = "";
            if (urlList != null && urlList.size() > 0) {
                url = urlList.get(0);
            }
            UserBean user = DataRepository.getUser();
            // currDrawScale is passed as scale and currScrollY as backScale, so the vertical
            // offset written is (int) (-currDrawScale * currScrollY).
            String cmd = CmdFactory.gotoPage(url, pid, pageNum, color, currDrawScale, hdStatus, user.xid, getTime(), currScrollY);
            LogUtils.d(cmd);
            postCmd(cmd, null);

        }
    }

    /**
     * 初始化上课时间，不早于当前时间
     */
    public void initLiveTime(long startLiveTime) {
        // Uses the later of the given time and now, so a start time in the past becomes the
        // current time and elapsed time starts at 0.
        long ts = System.currentTimeMillis();
        mStartLiveTime = startLiveTime <= ts ? ts : startLiveTime;
    }

    /**
     * 打开摄像头
     */
    public void openCamera() {
        UserBean user = DataRepository.getUser();
        String openCameraCmd = CmdFactory.getOpenOrCloseCameraCmd(user.xid, getTime(), true);
        postCmd(openCameraCmd, null);
    }

    /**
     * 发送指令
     *
     * @param cmd
     * @param callback
     */
    public synchronized void postCmd(String cmd, PostCmdCallback callback) {
        // Synchronized on the instance, so concurrent callers run saveCmdFile and the subscription
        // one at a time. The network call itself completes asynchronously, outside the lock.
        saveCmdFile(cmd);
        Single<ResultBean> observable = null;
        // modeType 3 selects ApiService.postCmd, and every other value selects postRtcCmd; both
        // yield a Single of ResultBean.
        if (HtConfig.modeType == 3) {
            //云课堂直播
            observable = ApiService.postCmd(cmd);
        } else {
            //云直播指令
            observable = ApiService.postRtcCmd(cmd);
        }
        // The request runs on the io scheduler, the reply is reduced to its JSON string, and
        // callbacks run on the Android main thread. With a null callback, both the result and any
        // error are dropped.
        observable.subscribeOn(Schedulers.io())
                .map(new Function<ResultBean, String>() {
                    @Override
                    public String apply(ResultBean resultBean) throws Exception {
                        return resultBean == null ? null : resultBean.getJson();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        if (callback != null) {
                            callback.postCmdSuccess(result);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (callback != null) {
                            callback.postCmdFail(throwable == null ? null : throwable.getMessage());
                        }
                    }
                });
    }

    /**
     * 预加载页面指令
     *
     * @param textBean
     */
    public void preloadPage(PageBean textBean) {
        // Nothing is preloaded before a start time exists or when the page has no document urls.
        if (mStartLiveTime == 0 || textBean == null || textBean.getDocUrlList() == null || textBean
                .getDocUrlList()
                .size() == 0) {
            return;
        }
        List<String> urlList = textBean.getDocUrlList();
        String url = "";
        if (urlList != null && urlList.size() > 0) {
            url = urlList.get(0);
        }
        // The number of document urls sets how many preload commands are built, and each is posted
        // separately in list order.
        List<String> preloadCmds = CmdFactory.preLoadPage(url, textBean.getPid(), textBean.getDocUrlList()
                .size(), getTime());
        if (preloadCmds != null && !preloadCmds.isEmpty()) {
            for (String cmd : preloadCmds) {
                postCmd(cmd, null);
            }
        }
    }

    public void release() {
        instance = null;
    }

    /**
     * 云直播设置是否在指令中增加流水号
     *
     * @param senCmdNum
     */
    public void senCmdNum(boolean senCmdNum) {
        // Changes the static flag for all commands built afterwards, whichever instance made the
        // call.
        CmdFactory.sendCmdNum = senCmdNum;
    }

    /**
     * 开启摄像头流时, 发送开启指令
     *
     * @param isOpenPPT 是否开启课件
     */
    public void startCameraStreaming(boolean isOpenPPT) {
        // If no start time is set yet, now becomes the start, so getTime measures from this stream
        // start.
        if (mStartLiveTime == 0) {
            mStartLiveTime = System.currentTimeMillis();
        }
        pushCameraStream(true, isOpenPPT);
    }

    /**
     * 开始直播
     */
    public void startLive(StartLiveCallback callback) {
        UserBean user = DataRepository.getUser();
        CourseBean courseEntity = DataRepository.getLiveCourse();
        // A missing user or course fails through the callback before any command is sent.
        if (user == null) {
            if (callback != null) {
                callback.startLiveFail("用户数据丢失");
            }
            return;
        }

        if (courseEntity == null) {
            if (callback != null) {
                callback.startLiveFail("课程数据丢失");
            }
            return;
        }
        // courseId is stored before posting so that the saveCmdFile call after success has both
        // ids.
        courseId = courseEntity.courseId;
        String startCmd = CmdFactory.getStartCmd(user.xid, user.bid, courseEntity.courseId, courseEntity
                .courseName);

        postCmd(startCmd, new PostCmdCallback() {
            @Override
            public void postCmdFail(String msg) {
                if (callback != null) {
                    callback.startLiveFail(msg);
                }
            }

            @Override
            public void postCmdSuccess(String result) {
                // Success requires a parsable reply with code 0. Any other reply is reported as a
                // failure together with the raw text.
                LiveGson liveGson = LiveGson.objectFromData(result);
                if (liveGson != null && liveGson.code == 0) {
                    isLiving = true;
                    WBConfig.isLiving = true;
                    liveId = liveGson.data.liveid;
                    // The start command is saved here because postCmd's own saveCmdFile call ran
                    // while liveId was still unset, as it is after a stop.
                    saveCmdFile(startCmd);
                    if (callback != null) {
                        callback.startLiveSuccess(liveGson.data);
                    }
                } else {
                    if (callback != null) {
                        callback.startLiveFail("response data not available：" + result);
                    }
                }
            }
        });
    }

    /**
     * 停止摄像头流时, 发送关闭指令
     */
    public void stopCameraStreaming() {
        // Stop commands never carry the ppt flag.
        pushCameraStream(false, false);
    }

    /**
     * 发送停止指令
     */
    public void stopLive() {
        stopLive(null);
    }

    public void stopLive(StopLiveCallback callback) {
        // Without a user, nothing is sent and the callback is never called.
        UserBean user = DataRepository.getUser();
        if (user != null) {
            String stopCmd = CmdFactory.getStopCmd(user.xid, user.bid, getTime());
            postCmd(stopCmd, new PostCmdCallback() {
                @Override
                public void postCmdFail(String msg) {
                    if (callback != null) {
                        callback.stopLiveFail(msg);
                    }
                }

                @Override
                public void postCmdSuccess(String result) {
                    // Live state is cleared only after the server accepts the stop; on failure
                    // isLiving stays true.
                    isLiving = false;
                    WBConfig.isLiving = false;
                    mStartLiveTime = 0;
                    courseId = null;
                    liveId = null;
                    if (callback != null) {
                        callback.stopLiveSuccess();
                    }
                }
            });
        }
    }

    final synchronized void saveCmdFile(String cmd) {
        if (TextUtils.isEmpty(courseId) || TextUtils.isEmpty(liveId)) {
            return;
        }
        final String filePath = VODConfig.getCmdFilePath(courseId, liveId);
        Single.create(new SingleOnSubscribe<Object>() {
            @Override
            public void subscribe(SingleEmitter<Object> emitter) throws Exception {
            }
        }).subscribeOn(Schedulers.single()).subscribe();
    }

    private void pushCameraStream(boolean isStartPush, boolean isOpenPPT) {
        // Nothing is sent when there is no MediaConfig.
        MediaConfig config = DataRepository.getMediaConfig();
        StreamSetting streamSetting = DataRepository.getStreamSetting();
        if (config != null) {
            String rtmpPullHost = config.getRtmpPullHost();
            // This local liveId comes from MediaConfig and shadows the field set by startLive.
            String liveId = config.getLiveId();
            String cameraID = config.getRtmpID_Camera();
            // 320x240 is the default size, replaced by the StreamSetting width and height when a
            // setting exists.
            int cameraWidth = 320;
            int cameraHeight = 240;
            UserBean user = DataRepository.getUser();
            if (streamSetting != null) {
                cameraWidth = streamSetting.width;
                cameraHeight = streamSetting.height;
            }
            float currTime = getTime();

            // A missing user is sent as x -1, and the ppt flag is sent as 1 or 0.
            String pushCameraCmd = CmdFactory.getStartOrStopPushCameraStreamCmd(user == null ? "-1" : user.xid,
                    currTime, rtmpPullHost, liveId, cameraID, isStartPush, cameraWidth, cameraHeight, isOpenPPT ? 1 : 0);
            postCmd(pushCameraCmd, null);
        }
    }

    /**
     * T is the type of the success data; startLive passes liveGson.data.
     */
    public interface StartLiveCallback<T> {

        void startLiveSuccess(T data);

        void startLiveFail(String message);
    }

    public interface StopLiveCallback {

        void stopLiveSuccess();

        void stopLiveFail(String message);
    }

    /**
     * postCmdSuccess receives the reply's JSON string, and postCmdFail receives the error message,
     * which may be null.
     */
    public interface PostCmdCallback {
        void postCmdSuccess(String result);

        void postCmdFail(String msg);
    }
}
