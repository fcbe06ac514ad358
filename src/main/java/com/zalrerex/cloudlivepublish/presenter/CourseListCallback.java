/*
 * Adapts the model's course-list results to ICourse.LoadCoursesCallback. A non-empty list is
 * passed on as loaded. An empty list, no data and a failed load all end in onNoCourseData, so a
 * failure's code and message are not passed on.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.support.annotation.NonNull;

import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.model.CourseModel;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取课程列表
 */
class CourseListCallback implements CourseModel.LoadCourseCallback {
        private ICourse.LoadCoursesCallback callback;

        CourseListCallback(CoursePresenterImpl presenter, ICourse.LoadCoursesCallback loadCoursesCallback) {
            this.callback = loadCoursesCallback;
        }

        @Override
        public void onDataNotAvailable() {
            if (callback != null) {
                callback.onNoCourseData();
            }
        }

        @Override
        public void onDataLoaded(@NonNull List<CourseBean> courseList) {
            // The callback gets this new ArrayList rather than the list object the model passed
            // in.
            List<CourseBean> beanList = new ArrayList<>(courseList);
            if (callback != null) {
                if (beanList.isEmpty()) {
                    callback.onNoCourseData();
                } else {
                    callback.onLoadCoursesSuccess(beanList);
                }
            }
        }

        @Override
        public void onDataLoadFail(int code, String message) {
            if (callback != null) {
                callback.onNoCourseData();
            }
        }
    }
