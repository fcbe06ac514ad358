/*
 * Data holder for one notice: its content and time.
 */
package com.zalrerex.sdk.module;

/**
 * 公告
 */
public class NoticeEntity {
    public String content;
    public long time;
}
