/*
 * Holds camera-related state: a video profile, a status string, an autoUp flag, zhuboEntity, a map
 * of RtcUserEntity by integer key and a list of RtcApplyEntity. Each is set and read through
 * accessors. clear() resets only part of it.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.VideoProfile;

import java.util.List;
import java.util.Map;

public class UserCameraInfo{

    private int autoUp;
    private VideoProfile videoProfile;//分辨率
    private String status;

    private RtcUserEntity zhuboEntity;

    /**
     * Stored by reference from the setter, so clear() empties the caller's map too. Stays null
     * until set.
     */
    private Map<Integer, RtcUserEntity> upUserEntityHashMap;//上麦用户
    private List<RtcApplyEntity> applylist;//报名列表

    /**
     * Leaves videoProfile, zhuboEntity and applylist as they were. status becomes an empty string
     * rather than null.
     */
    public void clear() {
        status = "";
        autoUp = 0;
        if (upUserEntityHashMap != null) {
            upUserEntityHashMap.clear();
        }
    }

    public List<RtcApplyEntity> getApplylist() {
        return applylist;
    }

    public int getAutoUp() {
        return autoUp;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The int key is autoboxed for the lookup. Null comes back both when the map is unset and when
     * it has no entry for that xid.
     */
    public RtcUserEntity getUpUserEntity(int xid) {
        return upUserEntityHashMap == null ? null : upUserEntityHashMap.get(xid);
    }

    public Map<Integer, RtcUserEntity> getUpUserEntityHashMap() {
        return upUserEntityHashMap;
    }

    public VideoProfile getVideoProfile() {
        return videoProfile;
    }

    public RtcUserEntity getZhuboEntity() {
        return zhuboEntity;
    }

    public void setApplylist(List<RtcApplyEntity> applylist) {
        this.applylist = applylist;
    }

    public void setAutoUp(int autoUp) {
        this.autoUp = autoUp;
    }


    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpUserEntityHashMap(Map<Integer, RtcUserEntity> upUserEntityHashMap) {
        this.upUserEntityHashMap = upUserEntityHashMap;
    }

    public void setVideoProfile(VideoProfile videoProfile) {
        this.videoProfile = videoProfile;
    }

    public void setZhuboEntity(RtcUserEntity zhuboEntity) {
        this.zhuboEntity = zhuboEntity;
    }
}
