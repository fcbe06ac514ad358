/*
 * Starts the course requests of the live flow: listing courses, checking whether live is allowed,
 * entering a course and sending heartbeats. The first three build an Rx chain. The request and its
 * parser run on the io scheduler, and then a consumer on the Android main thread calls the
 * caller's callback. Any error goes to the matching error consumer. Heartbeats use Retrofit's
 * enqueue instead of Rx.
 */
package com.zalrerex.cloudlivepublish.model;

import android.support.annotation.NonNull;

import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.gson.InitCourseGson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class CourseModel extends BaseModel {

    /**
     * 加载课程列表
     */
    public void getCourseList(@NonNull LoadCourseCallback callback) {
        // subscribeOn(io) runs the request and the map parser off the main thread. observeOn moves
        // only the consumers to the main thread, so callbacks may touch views. The Disposable is
        // not kept, so BaseModel's cancel methods do not reach these requests.
        ApiService.loadCourseList()
                .subscribeOn(Schedulers.io())
                .map(new CourseListParser())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CourseListConsumer(callback), new CourseListErrorConsumer(callback));
    }

    /**
     * 课程开始直播前，判断是否允许直播
     */
    public void checkAllowedToLive(@NonNull checkAllowedToLiveCallback callback) {
        ApiService.checkAllowedToLive()
                .subscribeOn(Schedulers.io())
                .map(new AllowedToLiveParser())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AllowedToLiveConsumer(callback), new AllowedToLiveErrorConsumer(callback));
    }

    /**
     * 进入直播
     */
    public void initCourse(@NonNull String courseId, @NonNull initCourseCallback callback) {
        // InitCourseParser turns the response into a JSONObject before InitCourseConsumer checks
        // its code and data.
        ApiService.initCourse(courseId).subscribeOn(Schedulers.io())
                .map(new InitCourseParser())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new InitCourseConsumer(callback), new InitCourseErrorConsumer(callback));
    }

    /**
     * 发送心跳包
     */
    public void heartbeatTask(String courseId, float fps) {
        // Kept in currentCall rather than activeCalls, so only BaseModel.cancel() stops it. Each
        // heartbeat overwrites the previous reference.
        currentCall = ApiService.sendHeartbeat(courseId, fps);
        // enqueue returns at once, and HeartbeatCallback receives the outcome asynchronously.
        currentCall.enqueue(new HeartbeatCallback());
    }

    /**
     * 课程列表加载回调
     */
    public interface LoadCourseCallback {
        void onDataLoaded(@NonNull List<CourseBean> courseBeans);

        void onDataNotAvailable();

        void onDataLoadFail(int code, String error);
    }

    /**
     * 判断是否允许直播回调
     */
    public interface checkAllowedToLiveCallback {
        void onAllowed();

        /**
         * Both the null-result path and the error path give code -10002, and on the error path the
         * text can be null.
         */
        void onNotAllowed(int code, String error);
    }

    public interface initCourseCallback {
        void onSuccess(InitCourseGson gson);

        /**
         * code is the server's code, -1 when the response has none, or -10002 for stream errors.
         */
        void onFailure(int code, String error);
    }
}
