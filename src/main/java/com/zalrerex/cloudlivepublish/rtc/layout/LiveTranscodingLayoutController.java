/*
 * Builds the cloud mix settings for a live stream: canvas size and bitrate come from the video
 * profile, a uid 1 entry goes first, and later uids are laid out up to nine at a time while the
 * rest wait in a FIFO queue. Each add or remove re-runs the strategy chosen by stream mode (2 and
 * 4 give the two-way split, any other mode the nine-cell grid) and hands the list to the
 * transcoding object read through getLiveTranscoding.
 */
package com.zalrerex.cloudlivepublish.rtc.layout;

import com.zalrerex.cloudlivepublish.rtc.entity.VideoProfile;

import io.agora.rtc.live.LiveTranscoding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 云端混流布局控制器
 */

public class LiveTranscodingLayoutController {
    /**
     * Bitrate used when the profile is null or reports 0 kbps.
     */
    private static final int VIDEO_BITRATE = 200;
    private LiveTranscoding transcoding;
    /**
     * Cap on laid-out users, matching the nine cells of the grid strategy; later uids wait in
     * tempQueue.
     */
    private static final int MAX_NUM = 9;
    private int width;
    private int height;
    private ArrayList<LiveTranscoding.TranscodingUser> userList = new ArrayList<>(MAX_NUM);
    private ConcurrentLinkedQueue<LiveTranscoding.TranscodingUser> tempQueue = new ConcurrentLinkedQueue<>();
    private TranscodingLayoutStrategy transcodingLayoutStrategy;
    private static final int DEFAULT_HEIGHT = 360;
    private static final int DEFAULT_WIDTH = 480;
    /**
     * 推流模式:多分屏
     */
    private static final int STREAM_MODE_MULTI = 1;
    /**
     * 推流模式:双分屏
     */
    private static final int STREAM_MODE_DOUBLE = 2;
    /**
     * 推流模式:多分屏自动上下台
     */
    private static final int STREAM_MODE_AUTO_UP = 3;
    /**
     * 推流模式:双分屏自动上下台
     */
    private static final int STREAM_MODE_DOUBLE_AUTO_UP = 4;
    private int streamMode = STREAM_MODE_MULTI;
    private int smallType = 3;

    /**
     * streamMode is assigned before initProfile because initProfile picks the strategy from it.
     */
    public LiveTranscodingLayoutController(VideoProfile videoProfile, int streamMode) {
        this.streamMode = streamMode;
        initProfile(videoProfile);
    }

    /**
     * Promotes at most one waiting user, the oldest, into the layout; removeUser calls it after a
     * removal may have freed a slot.
     */
    private void addExtraUser() {
        if (userList != null && userList.size() < MAX_NUM && tempQueue != null && !tempQueue.isEmpty()) {
            userList.add(tempQueue.poll());
        }
    }

    /**
     * Keeps only entries with uid 1 and empties the waiting queue; with one or no entries it
     * returns without changing anything.
     */
    private void clearUpUser() {
        if (userList == null || userList.isEmpty() || userList.size() == 1) {
            return;
        }
        Iterator<LiveTranscoding.TranscodingUser> it = userList.iterator();
        LiveTranscoding.TranscodingUser user;
        while (it.hasNext()) {
            user = it.next();
            if (user.uid != 1) {
                it.remove();
            }
        }

        tempQueue.clear();
    }

    /**
     * 创建混流的用户
     */
    private LiveTranscoding.TranscodingUser createTranscodingUser(int uid) {
        // Returns null when no transcoding object exists; initProfile creates that object before
        // the first user is made.
        if (transcoding == null) {
            return null;
        }
        LiveTranscoding.TranscodingUser user = new LiveTranscoding.TranscodingUser();
        user.uid = uid;
        return user;
    }

    /**
     * 初始化默认配置
     */
    private void initProfile(VideoProfile videoProfile) {
        transcoding = new LiveTranscoding();
        // Each dimension falls back on its own, so a profile ratio with W 0 and H 720 gives a
        // 480x720 canvas.
        width = videoProfile == null || videoProfile.getAspectRatio() == null || videoProfile.getAspectRatio().getW() == 0 ? DEFAULT_WIDTH : videoProfile.getAspectRatio().getW();
        height = videoProfile == null || videoProfile.getAspectRatio() == null || videoProfile.getAspectRatio().getH() == 0 ? DEFAULT_HEIGHT : videoProfile.getAspectRatio().getH();
        transcoding.width = width;
        transcoding.height = height;
        transcoding.videoBitrate = videoProfile == null || videoProfile.getKbps() == 0 ? VIDEO_BITRATE : videoProfile.getKbps();
        // The uid 1 entry is added first, so it is index 0 and gets the centre cell in the grid or
        // the left half in the split.
        userList.add(createTranscodingUser(1));
        transcodingLayoutStrategy = TransCodingLayoutFactory.create(streamMode == STREAM_MODE_DOUBLE || streamMode == STREAM_MODE_DOUBLE_AUTO_UP ? TransCodingLayoutFactory.DOUBLE : TransCodingLayoutFactory.MULTI, width, height);
        updateLayout();
    }

    /**
     * Only userList is searched; uids waiting in tempQueue are not found here.
     */
    private boolean isContains(int uid) {
        if (userList != null && !userList.isEmpty()) {
            for (LiveTranscoding.TranscodingUser user : userList) {
                if (user.uid == uid) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes the first laid-out entry with this uid and stops; only when none is found is the
     * waiting queue searched.
     */
    private void remove(int uid) {
        if (userList != null && !userList.isEmpty()) {
            Iterator<LiveTranscoding.TranscodingUser> iterator = userList.iterator();

            LiveTranscoding.TranscodingUser user;

            while (iterator.hasNext()) {
                user = iterator.next();
                if (user.uid == uid) {
                    iterator.remove();
                    return;
                }
            }
        }
        // A user who is not laid out may be waiting.
        for (LiveTranscoding.TranscodingUser user : tempQueue) {
            if (user.uid == uid) {
                tempQueue.remove(user);
                break;
            }
        }
    }

    /**
     * 重新更新布局
     */
    private void updateLayout() {
        // The strategy edits the user objects in place, so its return value is not needed before
        // setUsers passes the list to the transcoding.
        if (transcodingLayoutStrategy != null && userList != null) {
            transcodingLayoutStrategy.updateLayout(userList);
            transcoding.setUsers(userList);
        }
    }

    /**
     * 直播混流中增加用户
     *
     * @param uid 用户ID
     */
    public synchronized void addUser(int uid) {
        // Once nine users are laid out, a tenth uid goes to tempQueue and joins the layout only
        // when removeUser frees a slot.
        if (transcoding == null || isContains(uid)) {
            return;
        }

        if (userList.size() >= MAX_NUM) {
            tempQueue.add(createTranscodingUser(uid));
        } else {
            userList.add(createTranscodingUser(uid));
        }
        updateLayout();
    }

    /**
     * 关闭
     */
    public void close() {
        // Leaves only the uid 1 entry, which as a lone entry is then stretched over the whole
        // canvas.
        clearUpUser();
        updateLayout();
    }

    public LiveTranscoding getLiveTranscoding() {
        return transcoding;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Empties both collections without running updateLayout; the uid 1 entry is removed as
        // well, so a later addUser starts from an empty list.
        userList.clear();
        tempQueue.clear();
    }

    /**
     * 从直播混流中删除用户
     *
     * @param uid 用户uid
     */
    public synchronized void removeUser(int uid) {
        // Removal, promotion of a waiting user and relayout all happen under the same lock as
        // addUser.
        if (transcoding == null) {
            return;
        }
        remove(uid);
        addExtraUser();
        updateLayout();
    }

    public void setSmallType(int smallType) {
        this.smallType = smallType;
    }

    /**
     * 设置推流模式
     */
    public void setStreamMode(int mode) {
        // The strategy is rebuilt only when the mode value changes; moving between modes of the
        // same family, such as 1 and 3, still creates a new instance of the same strategy type.
        if (streamMode != mode){
            streamMode = mode;
            transcodingLayoutStrategy = TransCodingLayoutFactory.create(mode == STREAM_MODE_DOUBLE || mode == STREAM_MODE_DOUBLE_AUTO_UP ? TransCodingLayoutFactory.DOUBLE : TransCodingLayoutFactory.MULTI, width, height);
            updateLayout();
        }
    }

    /**
     * 添加自定义的扩展参数
     */
    public synchronized void setUserConfigExtraInfo(String extraInfo) {
        if (transcoding == null) {
            return;
        }
        transcoding.userConfigExtraInfo = extraInfo;
    }
}
