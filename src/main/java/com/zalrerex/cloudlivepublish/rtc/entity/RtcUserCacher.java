package com.zalrerex.cloudlivepublish.rtc.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The users on stage, by xid, with the teacher (xid 1) kept apart. A user counts as up once the
 * up signal has arrived and the engine has seen the user join the channel, in either order.
 */
public class RtcUserCacher {
    private RtcUserEntity zhuboEntity;
    private final Map<Integer, RtcUserEntity> upUsers = new LinkedHashMap<>();
    /** xids the engine has seen join the channel */
    private final Set<Integer> joined = new HashSet<>();

    public void addUpUserMap(Map<Integer, RtcUserEntity> map) {
        if (map != null) {
            upUsers.putAll(map);
        }
    }

    public void addUpUser(RtcUserEntity entity) {
        upUsers.put(entity.getXid(), entity);
    }

    public void addZhuboEntity(RtcUserEntity entity) {
        zhuboEntity = entity;
    }

    public void addJoined(int xid) {
        joined.add(xid);
    }

    public void clearRtcUpUser() {
        upUsers.clear();
    }

    public void clearAll() {
        upUsers.clear();
        joined.clear();
        zhuboEntity = null;
    }

    /** The teacher first, then the users on stage. */
    public List<RtcUserEntity> getRtcUserEntityList() {
        List<RtcUserEntity> list = new ArrayList<>();
        if (zhuboEntity != null) {
            list.add(zhuboEntity);
        }
        list.addAll(upUsers.values());
        return list;
    }

    public RtcUserEntity getUpUserEntity(int xid) {
        return xid == 1 && zhuboEntity != null ? zhuboEntity : upUsers.get(xid);
    }

    public boolean isUserUp(int xid) {
        return upUsers.containsKey(xid) && joined.contains(xid);
    }

    public boolean contains(int xid) {
        return getUpUserEntity(xid) != null;
    }

    public RtcUserEntity remove(int xid) {
        return upUsers.remove(xid);
    }

    public RtcUserEntity updateAudio(int xid, int status) {
        RtcUserEntity entity = getUpUserEntity(xid);
        if (entity != null) {
            entity.setAudio(status);
        }
        return entity;
    }

    public RtcUserEntity updateVideo(int xid, int status) {
        RtcUserEntity entity = getUpUserEntity(xid);
        if (entity != null) {
            entity.setVideo(status);
        }
        return entity;
    }

    public RtcUserEntity updateDrawPower(int xid, int power) {
        RtcUserEntity entity = getUpUserEntity(xid);
        if (entity != null) {
            entity.setDrawPower(power);
        }
        return entity;
    }

    public void updateScore(int xid, int score) {
        RtcUserEntity entity = getUpUserEntity(xid);
        if (entity != null) {
            entity.setScore(score);
        }
    }
}
