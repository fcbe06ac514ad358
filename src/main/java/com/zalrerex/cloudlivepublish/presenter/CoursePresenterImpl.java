/*
 * Drives course listing and the go-live check: the constructor starts the shared heartbeat with
 * the user's interval, loadCourses and checkAllowedToLive pass callback wrappers holding this
 * presenter to CourseModel, and destroy stops the heartbeat and cancels all model requests. A
 * timer-based monitor re-evaluates course status at a fixed rate and posts changes to the UI
 * thread. A Gson adapter pulls the nested rtmpProxy object out into an RtmpConfig.RtmpProxy.
 * destroy sets the model to null, so no model-using call may follow it.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.model.CourseModel;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.model.gson.RtmpConfig;
import com.zalrerex.common.utils.HandlerUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;

public class CoursePresenterImpl implements ICourse.CoursePresenter {

    CourseModel courseModel;
    ICourse.CourseStatusChange statusChangeListener;

    private Timer statusTimer;

    public CoursePresenterImpl() {
        courseModel = new CourseModel();
        UserBean userBean = DataRepository.getUser();
        // Without a logged-in user the heartbeat falls back to 60; the value is passed unchanged
        // to sendHeartbeat.
        int heartbeat;
        if (userBean == null) {
            heartbeat = 60;
        } else {
            heartbeat = userBean.heartbeat;
        }
        CommonPresenterImpl.getInstance().sendHeartbeat(heartbeat);
    }

    @Override
    public void loadCourses(final ICourse.LoadCoursesCallback callback) {
        UserBean userBean = DataRepository.getUser();
        // With no user or token this returns without invoking the callback, so the caller gets no
        // result at all.
        if (null == userBean || TextUtils.isEmpty(userBean.authtoken)){
            return;
        }
        courseModel.getCourseList(new CourseListCallback(this, callback));
    }

    @Override
    public void checkAllowedToLive(final CourseBean bean, final ICourse.CheckAllowToLiveCallback callback) {
        // Cleared before any check, so a check that fails on the missing user below never leaves
        // an earlier course stored as the live course.
        DataRepository.setLiveCourse(null);
        UserBean userBean = DataRepository.getUser();
        if (userBean == null || TextUtils.isEmpty(userBean.authtoken)) {
            if (callback != null) {
                callback.onNotAllowedToLive(-10004, "获取不到用户信息");
            }
            return;
        }
        courseModel.checkAllowedToLive(new AllowedToLiveCallback(this, bean, callback));
    }

    @Override
    public void cancel() {
        this.courseModel.cancel();
    }

    @Override
    public void destroy() {
        // Ends the heartbeat started in the constructor on the shared singleton.
        CommonPresenterImpl.getInstance().stopSendHeartbeat();
        this.courseModel.cancalAll();
        courseModel = null;
    }

    @Override
    @Deprecated
    public void startCourseStatusMonitoring(@NonNull List<CourseBean> courses, long delay, long interval,
                @NonNull ICourse.CourseStatusChange listener) {
        // Cancels any earlier timer and listener first, so at most one monitor runs; the task
        // fires after delay and then every interval milliseconds on the Timer's own thread.
        stopCourseStatusMonitoring();
        statusChangeListener = listener;
        statusTimer = new Timer();
        statusTimer.schedule(new CourseStatusTask(this, courses), delay, interval);
    }

    /**
     * Status changes are written into the passed beans in place, and at most one notification is
     * posted to the UI thread per call, only if something changed.
     */
    public void checkAndUpdateStatus(@NonNull List<CourseBean> courses) {
        if (courses == null || courses.size() == 0) return;
        boolean needNotify = false;
        for (CourseBean course : courses) {
            int newStatus;
            long current = System.currentTimeMillis();
            // The cutoff is 30 minutes (1,800,000 ms) before the start: a course starting in 45
            // minutes has a cutoff 15 minutes ahead, so newStatus is 1; a course starting in 20
            // minutes has a cutoff already passed and gets -1.
            long start = course.getLongStartTime() - 1800 * 1000;

            long end = course.getLongEndTime();
            if (start > current) {//   距离开播超过30分钟
                newStatus = 1;
            } else {
                newStatus = -1;

            }

            // -1 means no decision, so the bean keeps its current status; only a real change to 1
            // triggers a notification.
            if (newStatus != -1 && newStatus != course.status) {
                course.status = newStatus;
                needNotify = true;
            }
        }
        if (needNotify) {
            HandlerUtils.runOnUiThread(new CourseStatusNotifier(this, courses));
        }
    }

    @Override
    @Deprecated
    public void stopCourseStatusMonitoring() {
        // With no running timer this only clears the listener.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        statusChangeListener = null;
    }

    /**
     * 定制化的RtmpProxy的Gson解析
     */
    static class JsonArrayToJsonObjectAdapter implements JsonDeserializer<RtmpConfig.RtmpProxy> {
        private JsonArrayToJsonObjectAdapter() {}

        @Override
        public RtmpConfig.RtmpProxy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reads the nested rtmpProxy object, serializes it back to a string and parses that
            // with RtmpConfig.objectFromData; any failure, including a missing key, yields null
            // instead of an exception.
            RtmpConfig.RtmpProxy rtmpProxy = null;
            try {
                JsonObject jsonObject = json.getAsJsonObject();
                String rtmpProxyJson = jsonObject.get("rtmpProxy").getAsJsonObject().toString();
                rtmpProxy = RtmpConfig.objectFromData(rtmpProxyJson);
            } catch (Exception e) {
            }
            return rtmpProxy;
        }
    }

}
