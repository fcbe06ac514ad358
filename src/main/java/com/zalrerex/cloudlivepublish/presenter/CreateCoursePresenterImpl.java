/*
 * Checks the input for a new course and hands it to CreateCourseModel, reporting results through
 * the caller's callback. The two shorter createCourse overloads chain into the full one, filling
 * in status 3 and then shareMode 1 as defaults. cancel and destroy pass straight through to the
 * model; destroy nulls it, so no call may follow.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.model.CreateCourseModel;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;

public class CreateCoursePresenterImpl implements ICourse.CreateCoursePresenter{

    private CreateCourseModel courseModel;

    public CreateCoursePresenterImpl() {
        courseModel = new CreateCourseModel();
    }

    @Override
    public void createCourse(String title, String startTime, String endTime,
                             ICourse.CreateCourseCallback callback) {
        // Defaults status to 3; shareMode then defaults to 1 in the next overload.
        createCourse(title, startTime, endTime,
                3, callback);
    }

    @Override
    public void createCourse(String title, String startTime, String endTime, int status,
                             ICourse.CreateCourseCallback callback) {
        createCourse(title, startTime, endTime, status,
                1, callback);
    }

    @Override
    public void createCourse(String title, String startTime, String endTime, int status, int shareMode,
                             ICourse.CreateCourseCallback callback) {
        // A missing user or token fails at once; otherwise the fields are checked in the order
        // title, start, end, only the first empty one is reported, and every failure uses code
        // -10001.
        boolean canCreate = true;

        UserBean userBean = DataRepository.getUser();
        if (userBean == null || TextUtils.isEmpty(userBean.authtoken)) {
            canCreate = false;
            if (callback != null) {
                callback.onCreateFail(-10001,"创建课程失败");
            }
            return;
        }

        if (TextUtils.isEmpty(title)) {
            canCreate = false;
            if (callback != null) {
                callback.onCreateFail(-10001, "课程标题不能为空");
            }
        } else if (TextUtils.isEmpty(startTime)) {
            canCreate = false;
            if (callback != null) {
                callback.onCreateFail(-10001, "直播时间不能为空");
            }
        } else if (TextUtils.isEmpty(endTime)) {
            canCreate = false;
            if (callback != null) {
                callback.onCreateFail(-10001, "直播时间不能为空");
            }
        }

        // AddCourseCallback wraps this presenter and the caller's callback, so the outcome of the
        // request is reported through it rather than here.
        if (canCreate) {
            courseModel.addCourse(title, startTime, endTime, status, shareMode,
                    new AddCourseCallback(this, callback));
        }
    }

    @Override
    public void cancel() {
        this.courseModel.cancel();
    }

    @Override
    public void destroy() {
        this.courseModel.cancalAll();
        courseModel = null;
    }
}
