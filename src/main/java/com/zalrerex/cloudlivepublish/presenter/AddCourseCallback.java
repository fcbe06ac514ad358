/*
 * Forwards the result of the model's create-course request to the ICourse callback: a failure with
 * its code and message, or success. The presenter argument is not kept. With a null callback, both
 * results are dropped.
 */
package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.model.CreateCourseModel;

class AddCourseCallback implements CreateCourseModel.addCourseCallback {
                private ICourse.CreateCourseCallback callback;

                AddCourseCallback(CreateCoursePresenterImpl presenter, ICourse.CreateCourseCallback createCourseCallback) {
                    this.callback = createCourseCallback;
                }

                @Override
                public void createFailure(int code, String message) {
                    if (callback != null) {
                        callback.onCreateFail(code, message);
                    }
                }

                @Override
                public void createSuccess() {
                    if (callback != null) {
                        callback.onCreateSuccess();
                    }
                }
            }
