package com.zalrerex.cloudlivepublish.model.bean;

/**
 * What the live init call tells of a class: its init data, its room and its RTC stage.
 */
public class LiveInitInfo {
    private InitDataBean initData;
    private RoomInfo roomInfo;
    private UserCameraInfo userCameraInfo;

    public InitDataBean getInitData() {
        return initData;
    }

    public void setInitData(InitDataBean initData) {
        this.initData = initData;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public UserCameraInfo getUserCameraInfo() {
        return userCameraInfo;
    }

    public void setUserCameraInfo(UserCameraInfo userCameraInfo) {
        this.userCameraInfo = userCameraInfo;
    }
}
