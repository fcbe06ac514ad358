/*
 * Runnable that hands a fixed course list to the presenter's status listener. The listener is read
 * when the runnable runs, so if it has been cleared by then, nothing is sent.
 */
package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.model.bean.CourseBean;

import java.util.List;

/**
 * 通知课程状态变化
 */
class CourseStatusNotifier implements Runnable {
    private CoursePresenterImpl presenter;
    private List<CourseBean> courses;

    CourseStatusNotifier(CoursePresenterImpl presenter, List<CourseBean> courses) {
        this.presenter = presenter;
        this.courses = courses;
    }

    @Override
    public void run() {
        if (presenter.statusChangeListener != null) {
            presenter.statusChangeListener.onStatusChange(courses);
        }
    }
}
