/*
 * Names a room's mode: three kinds of live room and playback.
 */
package com.zalrerex.sdk.consts;

/**
 * 房间模式：直播（普通、混合、互动）与回放
 */
public enum TFMode {
    LIVE_NORMAL,
    LIVE_MIX,
    LIVE_RTC,
    PLAYBACK_NORMAL
}
