/*
 * Parses one JSON apply record into an entry with nickname, role, room, time and status, and
 * derives an avatar URL when none was sent. Entries are equal by xid alone. Collections therefore
 * treat two records with the same xid as one entry, whatever their other fields.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.model.DataRepository;

public class RtcApplyEntity {

    /**
     * Read from the JSON key "a", and passed as the first argument to FileCache.getAvatarUrl.
     */
    @SerializedName("a")
    private int bizType;
    private int roomid;
    private String nickname;
    private String role;
    private int xid;
    private String uid;
    private int time;
    private String status;

    //头像地址
    private String avatar;

    /**
     * Returns null for null or empty text. Malformed JSON is not caught here, so Gson's parse
     * exception reaches the caller.
     */
    public static RtcApplyEntity parseData(String data) {
        if(TextUtils.isEmpty(data)){
            return null;
        }

        return new Gson().fromJson(data, RtcApplyEntity.class);
    }

    public String getNickname() {
        return nickname;
    }

    public String getRole() {
        return role;
    }

    public int getRoomid() {
        return roomid;
    }

    public String getStatus() {
        return status;
    }

    public int getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    public int getXid() {
        return xid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setRoomid(int roomid) {
        this.roomid = roomid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    /**
     * Matches equals, which compares only xid, so equal entries always hash alike.
     */
    @Override
    public int hashCode() {
        return xid;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if(obj != null && obj instanceof RtcApplyEntity){
            RtcApplyEntity entity = (RtcApplyEntity) obj;
            ret = this.xid == entity.getXid();
        }

        return ret;
    }

    /**
     * Fills avatar on first call from FileCache, using the DataRepository host and default current
     * at that moment, then keeps it. A later change to role or xid does not refresh an avatar that
     * is already set.
     */
    public String getAvatar() {
        if(TextUtils.isEmpty(avatar)){
            avatar = FileCache.getAvatarUrl(bizType, xid, role, DataRepository.avatarHost, DataRepository.defaultAvatar);
        }

        return avatar;
    }
}
