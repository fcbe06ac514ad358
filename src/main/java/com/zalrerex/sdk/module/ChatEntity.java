package com.zalrerex.sdk.module;

/**
 * 聊天消息
 */
public class ChatEntity {
    public int xid;
    public String nickname;
    public String role;
    public String msg;
    /**
     * Seconds since the epoch.
     */
    public long time;
}
