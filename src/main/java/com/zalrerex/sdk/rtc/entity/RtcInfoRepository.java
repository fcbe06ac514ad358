/*
 * Holds the local user's stage application status in one process-wide instance, created at class
 * load and reached through getInstance.
 */
package com.zalrerex.sdk.rtc.entity;

/**
 * The user's own stage state.
 */
public final class RtcInfoRepository {
    private static final RtcInfoRepository instance = new RtcInfoRepository();
    /**
     * 0 未申请, 1 已申请, 2 已上讲台
     */
    private int userApplyStatus;

    public static RtcInfoRepository getInstance() {
        return instance;
    }

    public int getUserApplyStatus() {
        return userApplyStatus;
    }

    /**
     * Stores any int; nothing here checks it against the 0, 1, 2 states.
     */
    public void setUserApplyStatus(int status) {
        userApplyStatus = status;
    }
}
