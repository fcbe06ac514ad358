/*
 * Last step of the go-live check. It takes the course init reply and stores its rtmp configs and
 * stream setting in DataRepository, marking the default bitrate. It updates the user's token and
 * websocket and records the full mode on the live course. It then reports the live course to the
 * check callback. A null reply is reported as not allowed, with code -1.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.model.CourseModel;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.StreamSetting;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.model.gson.InitCourseGson;

/**
 * 初始化课程
 */
class InitCourseCallback implements CourseModel.initCourseCallback {

        private CoursePresenterImpl presenter;
        private ICourse.CheckAllowToLiveCallback callback;

        InitCourseCallback(CoursePresenterImpl presenter, ICourse.CheckAllowToLiveCallback checkAllowToLiveCallback) {
            this.presenter = presenter;
            this.callback = checkAllowToLiveCallback;
        }

        @Override
        public void onFailure(int code, String message) {
            callback.onNotAllowedToLive(code, message);
        }

        @Override
        public void onSuccess(InitCourseGson initCourseGson) {
            if (null == initCourseGson) {
                if (null != callback) {
                    callback.onNotAllowedToLive(-1,"数据解析异常");
                }
                return;
            }

            StreamSetting streamSetting = initCourseGson.getStreamSetting();
            DataRepository.setRtmpConfigList(initCourseGson.getRtmpConfig());

            /* 配置默认码率 */
            String defaultDesc = DataRepository.getDefaultDesc();
            // This runs only when a default desc is saved and a bitrate list exists. Entries whose
            // desc equals the default get select 1, and the rest get 0. With descs A, B, C and
            // default B, the flags become 0, 1, 0. With no match all flags are 0, and prepare in
            // PublishStreamPresenterImpl then falls back to the first entry.
            if (!TextUtils.isEmpty(defaultDesc) && null != streamSetting
                    && null != streamSetting.bitrateConfigList) {
                for (StreamSetting.BitrateConfig b : streamSetting.bitrateConfigList) {
                    if (TextUtils.equals(defaultDesc, b.getDesc())) {
                        b.setSelect(1);
                    } else {
                        b.setSelect(0);
                    }
                }
            }
            DataRepository.setStreamSetting(streamSetting);

            UserBean userBean = DataRepository.getUser();
            if (userBean != null) {
                // Empty values in the reply leave the user's existing token and websocket in
                // place.
                if (!TextUtils.isEmpty(initCourseGson.getAccess_token())) {
                    userBean.accessToken = initCourseGson.getAccess_token();
                }
                if (!TextUtils.isEmpty(initCourseGson.getWebsocket())) {
                    userBean.websocket = initCourseGson.getWebsocket();
                }
            }

            CourseBean bean =  DataRepository.getLiveCourse();
            if (null != bean) {
                bean.setFullMode(initCourseGson.getFullMode() + "");
            }
            // bean is null here when no live course is stored.
            callback.onAllowedToLive(bean);
        }
    }
