package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.model.CourseModel;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.common.utils.HandlerUtils;

/**
 * Shared course calls: the heartbeat of the live course and the check before going live.
 */
public class CommonPresenterImpl {
    private static CommonPresenterImpl instance;
    private final CourseModel courseModel = new CourseModel();
    private Runnable heartbeat;

    private CommonPresenterImpl() {
    }

    public static synchronized CommonPresenterImpl getInstance() {
        if (instance == null) {
            instance = new CommonPresenterImpl();
        }
        return instance;
    }

    /**
     * Every sec seconds, while a live course is set, tells the server that it is alive (fps 0: the
     * push frame rate is not known here). A new call replaces the earlier schedule; sec 0 or less
     * sends none.
     */
    public void sendHeartbeat(final int sec) {
        stopSendHeartbeat();
        if (sec <= 0) {
            return;
        }
        heartbeat = new Runnable() {
            @Override
            public void run() {
                CourseBean course = DataRepository.getLiveCourse();
                if (course != null) {
                    courseModel.heartbeatTask(course.courseId, 0);
                }
                HandlerUtils.getMainHandler().postDelayed(this, sec * 1000L);
            }
        };
        HandlerUtils.getMainHandler().postDelayed(heartbeat, sec * 1000L);
    }

    public void stopSendHeartbeat() {
        if (heartbeat != null) {
            HandlerUtils.getMainHandler().removeCallbacks(heartbeat);
            heartbeat = null;
        }
    }

    /**
     * 判断是否允许直播
     */
    public void checkLiving(CourseModel.checkAllowedToLiveCallback callback) {
        courseModel.checkAllowedToLive(callback);
    }

    public void destory() {
        stopSendHeartbeat();
        courseModel.cancalAll();
        synchronized (CommonPresenterImpl.class) {
            instance = null;
        }
    }
}
