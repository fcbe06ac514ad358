package com.zalrerex.sdk.module;

/**
 * 直播间信息, as the room's init answers it.
 */
public class RoomInfo {
    /**
     * 房间中的用户
     */
    public static class User {
        public int xid;
        public String nickname;
        public String role;
    }

    /**
     * The live's state: "wait", "start" or "stop".
     */
    private String action;
    private String roomid;
    private User user;
    private User zhuBo;
    private String liveTitle;
    private NoticeEntity noticeEntity;
    private RollEntity rollEntity;
    private int disableall;
    /**
     * Seconds since the epoch when the live started, 0 before.
     */
    private long startTime;

    public String getAction() {
        return action;
    }

    public String getRoomid() {
        return roomid;
    }

    public User getUser() {
        return user;
    }

    public User getZhuBo() {
        return zhuBo;
    }

    public String getLiveTitle() {
        return liveTitle;
    }

    public NoticeEntity getNoticeEntity() {
        return noticeEntity;
    }

    public RollEntity getRollEntity() {
        return rollEntity;
    }

    public int getDisableall() {
        return disableall;
    }

    public long getStartTime() {
        return startTime;
    }
}
