/*
 * Declares the contracts between a course screen and its presenters. They cover loading the course
 * list, checking whether a chosen course may go live, and creating a course, and each answers
 * through its own callback interface. The list callback keeps an empty result apart from a loaded
 * one. The live-check and create callbacks carry a code and message on failure.
 */
package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.CourseBean;

import java.util.List;

/**
 * 课程相关接口
 */
public interface ICourse {

    interface CoursePresenter {
        /**
         * 加载课程列表
         */
        void loadCourses(LoadCoursesCallback callback);

        /**
         * 判断课程是否允许直播，允许时进入该课程
         */
        void checkAllowedToLive(CourseBean bean, CheckAllowToLiveCallback callback);

        void cancel();

        void destroy();

        /**
         * Deprecated. The caller passes the courses, a first delay and a repeat interval, and
         * hears of changes through CourseStatusChange until stopCourseStatusMonitoring.
         */
        @Deprecated
        void startCourseStatusMonitoring(List<CourseBean> courses, long delay, long interval, CourseStatusChange listener);

        @Deprecated
        void stopCourseStatusMonitoring();
    }

    interface LoadCoursesCallback {
        void onLoadCoursesSuccess(List<CourseBean> courses);

        void onNoCourseData();
    }

    interface CheckAllowToLiveCallback {
        void onAllowedToLive(CourseBean course);

        void onNotAllowedToLive(int code, String msg);
    }

    /**
     * Told when the monitored courses changed status.
     */
    interface CourseStatusChange {
        void onStatusChange(List<CourseBean> courses);
    }

    interface CreateCoursePresenter {
        /**
         * The three overloads differ only by the extra status and shareMode arguments.
         */
        void createCourse(String title, String startTime, String endTime, CreateCourseCallback callback);

        void createCourse(String title, String startTime, String endTime, int status, CreateCourseCallback callback);

        void createCourse(String title, String startTime, String endTime, int status, int shareMode, CreateCourseCallback callback);

        void cancel();

        void destroy();
    }

    interface CreateCourseCallback {
        void onCreateSuccess();

        void onCreateFail(int code, String msg);
    }
}
