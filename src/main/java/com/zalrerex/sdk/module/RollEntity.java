/*
 * Data holder for one rolling notice: its content and time.
 */
package com.zalrerex.sdk.module;

/**
 * 滚动通知
 */
public class RollEntity {
    public String content;
    public long time;
}
