/*
 * Sends a new-course request. The fields are packed into a JSONObject and posted through
 * ApiService.addCourse on the io scheduler. The raw response is then handled on the main thread by
 * AddCourseConsumer, and errors go to AddCourseErrorConsumer. Two shorter overloads fill in
 * defaults and delegate to the full one.
 */
package com.zalrerex.cloudlivepublish.model;

import android.support.annotation.NonNull;

import com.zalrerex.cloudlivepublish.http.ApiService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCourseModel extends BaseModel {

    /**
     * 新增直播
     * @param courseName 课程名称
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param modeType  直播模式
     * @param scenes    场景
     * @param callback addCourseCallback
     */
    public void addCourse(@NonNull String courseName, @NonNull String startTime, @NonNull String endTime, @NonNull int modeType, @NonNull int scenes, @NonNull addCourseCallback callback){
        JSONObject object = new JSONObject();
        // With Android's org.json, a null String value removes that key instead of storing null.
        // The keys are constants, so the catch is only reached by put's declared exception.
        try {
            object.put("start_time",startTime);
            object.put("end_time",endTime);
            object.put("mode_type",modeType);
            object.put("course_name",courseName);
            object.put("scenes",scenes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiService.addCourse(object).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AddCourseConsumer(callback), new AddCourseErrorConsumer(callback));
    }
    public void addCourse(@NonNull String courseName, @NonNull String startTime, @NonNull String endTime, @NonNull int modeType,@NonNull addCourseCallback callback){
        // Defaults scenes to 1.
        addCourse(courseName, startTime, endTime, modeType,1,callback);
    }
    public void addCourse(@NonNull String courseName, @NonNull String startTime, @NonNull String endTime,@NonNull addCourseCallback callback){
        // Defaults modeType to 3, which then goes through the overload that adds scenes 1. For
        // example, addCourse(name, start, end, cb) sends mode_type 3 and scenes 1.
        addCourse(courseName, startTime, endTime, 3,callback);
    }

    public interface addCourseCallback{
        public void createSuccess();
        /**
         * errno is the server's nonzero code or -10002 from the error consumer, and error is never
         * empty on either path.
         */
        public void createFailure(int errno, String error);
    }
}
