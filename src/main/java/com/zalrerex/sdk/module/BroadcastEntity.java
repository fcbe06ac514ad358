/*
 * Data holder for one broadcast: its id, content and time.
 */
package com.zalrerex.sdk.module;

/**
 * 广播
 */
public class BroadcastEntity {
    public int id;
    public String content;
    public long time;
}
