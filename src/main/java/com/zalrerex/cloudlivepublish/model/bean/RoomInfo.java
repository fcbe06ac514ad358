/*
 * Serializable holder for a server timestamp and a stream mode integer, read and written through
 * plain accessors.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import java.io.Serializable;

public class RoomInfo implements Serializable {

    /**
     * The explicit ID fixes the serialized version, so it is not recomputed from the class shape
     * on each compile.
     */
    private static final long serialVersionUID = 8472949371713890080L;
    /**
     * 服务器当前时间（时间戳）
     */
    private long nowTime;
    private int streamMode;

    public long getNowTime() {
        return nowTime;
    }

    public int getStreamMode() {
        return streamMode;
    }

    public void setNowTime(long nowTime) {
        this.nowTime = nowTime;
    }

    public void setStreamMode(int streamMode) {
        this.streamMode = streamMode;
    }
}
