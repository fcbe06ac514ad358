/*
 * Second step of the go-live check. When the server allows going live, this stores the course as
 * the live course and starts course initialisation, whose InitCourseCallback reports to the same
 * check callback. A refusal goes straight to that callback.
 */
package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.model.CourseModel;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;

/**
 * 检查是否允许直播
 */
class AllowedToLiveCallback implements CourseModel.checkAllowedToLiveCallback {

        private CoursePresenterImpl presenter;
        private CourseBean bean;
        private ICourse.CheckAllowToLiveCallback callback;

        AllowedToLiveCallback(CoursePresenterImpl presenter, CourseBean courseBean, ICourse.CheckAllowToLiveCallback checkAllowToLiveCallback) {
            this.presenter = presenter;
            this.callback = checkAllowToLiveCallback;
            this.bean = courseBean;
        }

        @Override
        public void onAllowed() {
            // The logged-in user's bid is copied onto the course before it is stored, so the live
            // course carries it; without a user, the course's bid is left as it was.
            if (DataRepository.getUser() != null) {
                bean.setBid(DataRepository.getUser().bid);
            }
            DataRepository.setLiveCourse(bean);

            String courseId = DataRepository.getLiveCourse().courseId;
            presenter.courseModel.initCourse(courseId, new InitCourseCallback(presenter, callback));
        }

        @Override
        public void onNotAllowed(int code, String message) {
            if (callback != null) {
                callback.onNotAllowedToLive(code, message);
            }
        }
    }
