/*
 * TimerTask that, on each run on its Timer's thread, has the presenter check and update the status
 * of the course list it was built with.
 */
package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.model.bean.CourseBean;

import java.util.List;
import java.util.TimerTask;

/**
 * 课程状态监测
 */
class CourseStatusTask extends TimerTask {
    private CoursePresenterImpl presenter;
    private List<CourseBean> courses;

    CourseStatusTask(CoursePresenterImpl presenter, List<CourseBean> courses) {
        this.presenter = presenter;
        this.courses = courses;
    }

    @Override
    public void run() {
        presenter.checkAndUpdateStatus(courses);
    }
}
