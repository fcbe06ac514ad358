/*
 * Holds app-wide session data in static fields. The user, the live course and the stream setting
 * are written to CacheManager when set, while the media config, RTMP configs and upload server
 * live only in memory. init must run first because it stores the application context and the
 * cache. Getters for the user, course and stream setting fall back to a one-time cache read.
 * Setting a user also copies its bid, avatar host and default avatar into VODConfig and the public
 * statics.
 */
package com.zalrerex.cloudlivepublish.model;

import android.app.Application;
import android.content.Context;

import com.zalrerex.cloudlivepublish.cache.CacheManager;
import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.DefaultAvatarBean;
import com.zalrerex.cloudlivepublish.model.bean.StreamSetting;
import com.zalrerex.cloudlivepublish.model.bean.UploadServerBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.model.gson.RtmpConfig;
import com.zalrerex.cloudlivepublish.presenter.UserManager;
import com.zalrerex.common.utils.SPUtils;

import java.util.List;

/**
 * 数据中心
 */
public class DataRepository {
    public static  final String SP_NAME = "sp_huantuo";
    public static  final String SP_ISOPENSKINBLUR_KEY = "sp_isOpenSkinBlur";
    public static  final String SP_ISUPLOADAUTO_KEY = "sp_isUploadAuto";
    public static  final String SP_ISOPENDRAW_KEY = "sp_isOpenDraw";

    /**
     * Filled from the user by setUser and loadFromCache. A null user, or clear(), leaves their old
     * values in place.
     */
    public static String avatarHost;
    public static DefaultAvatarBean defaultAvatar;

    /**
     * Set by init to the application context rather than the context passed in.
     */
    public static Context mContext;
    private static UploadServerBean uploadServerBean;
    private static List<RtmpConfig> rtmpConfigList;
    private static MediaConfig mediaConfig;
    private static UserBean user;
    private static CourseBean liveCourse;
    private static StreamSetting streamSetting;
    private static CacheManager cache;
    /**
     * 数据是否已从缓存读取
     */
    public static boolean isLoad = false;

    public static boolean isOpenDraw = true;

    public static boolean isSkinBlur = false;

    public static boolean isUploadAuto = true;

    /**
     * Empties the in-memory user and course and removes four cache entries. streamSetting,
     * mediaConfig and isLoad are not reset. So after a load, getUser returns null without
     * rereading, and getStreamSetting still returns the old value.
     */
    public static void clear() {
        user = null;
        liveCourse = null;

        if (cache != null) {
            cache.remove("cloudLive_user");
            cache.remove("cloudLive_live_course");
            cache.remove("stream_setting");
            cache.remove("media_config");
        }
    }

    public static Context getContext(){
        return mContext;
    }

    public static String getDefaultDesc() {
        // Returns "" without consulting UserManager when init has not run. Otherwise it passes the
        // xid to SPUtils.get twice, with "" as the default.
        if(mContext==null){
            return "";
        } else {
            String xid = UserManager.getInstance().getUserInfo().xid;
            return (String) SPUtils.get(mContext, xid, xid, "");
        }
    }

    public static CourseBean getLiveCourse() {
        if (liveCourse == null) {
            loadFromCache();
        }
        return liveCourse;
    }

    public static MediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public static List<RtmpConfig> getRtmpConfigList() {
        return rtmpConfigList;
    }

    /**
     * loadFromCache reads only the user and the course, so a null streamSetting stays null after
     * this call.
     */
    public static StreamSetting getStreamSetting() {
        if (streamSetting == null) {
            loadFromCache();
        }
        return streamSetting;
    }

    public static UploadServerBean getUploadServerBean() {
        return uploadServerBean;
    }

    public static UserBean getUser() {
        if (user == null) {
            loadFromCache();
        }
        return user;
    }

    public static void init(Context context) {
        mContext = (Application) context.getApplicationContext();
        cache = CacheManager.getInstance(context);
        // Resetting isLoad makes the following loadFromCache read from the new cache even if an
        // earlier load already ran.
        isLoad = false;
        loadFromCache();
    }

    public static void loadFromCache() {
        // Reads at most once per init. When cache is null, nothing happens and isLoad stays false,
        // so later getters try again.
        if (!DataRepository.isLoad && cache != null) {
            // Cached entries are cast directly, so an entry of another type throws
            // ClassCastException.
            liveCourse = (CourseBean) cache.getAsObject("cloudLive_live_course");
            user = (UserBean) cache.getAsObject("cloudLive_user");
            isLoad = true;
            if (user != null) {
                VODConfig.bid = user.bid;
                avatarHost = user.avatarHost;
                defaultAvatar = user.defaultAvatar;
            }
        }
    }

    public static void setLiveCourse(CourseBean liveCourse) {
        DataRepository.liveCourse = liveCourse;
        // Needs cache from init, so calling this or the other persisting setters first throws
        // NullPointerException.
        cache.put("cloudLive_live_course", DataRepository.liveCourse);
    }

    public static void setMediaConfig(MediaConfig mediaConfig) {
        DataRepository.mediaConfig = mediaConfig;
    }

    public static void setRtmpConfigList(List<RtmpConfig> rtmpConfigList) {
        DataRepository.rtmpConfigList = rtmpConfigList;
    }

    public static void setStreamSetting(StreamSetting streamSetting) {
        DataRepository.streamSetting = streamSetting;

        cache.put("stream_setting", DataRepository.streamSetting);
    }

    public static void setUploadServerBean(UploadServerBean uploadServerBean) {
        DataRepository.uploadServerBean = uploadServerBean;
    }

    public static void setUser(UserBean user) {
        DataRepository.user = user;

        // setUser(null) passes null to the cache but leaves VODConfig.bid, avatarHost and
        // defaultAvatar unchanged.
        cache.put("cloudLive_user", DataRepository.user);
        if (DataRepository.user != null) {
            VODConfig.bid = DataRepository.user.bid;
            avatarHost = DataRepository.user.avatarHost;
            defaultAvatar = DataRepository.user.defaultAvatar;
        }
    }
}
