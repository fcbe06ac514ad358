/*
 * Lazily created singleton that timestamps whiteboard strokes against a session start and uploads
 * them. Until setStartTime gives a positive value, startTime stays 0 and every stroke is sent with
 * offset 0. sendDraw encodes the stroke through DrawableMessage and hands a DrawRequest to the
 * shared HttpDispatcher. release drops the instance, so the next getInstance starts again from a
 * zero start time.
 */
package com.zalrerex.sdk.draw;

import com.zalrerex.sdk.http.HttpDispatcher;
import com.zalrerex.whiteboard.drawable.CDrawable;

/**
 * 白板同步管理类
 */

public final class DrawSyncManager {
    private static DrawSyncManager instance;
    private long startTime = 0L;

    private DrawSyncManager() {
    }

    public static DrawSyncManager getInstance() {
        if (instance == null) {
            instance = new DrawSyncManager();
        }

        return instance;
    }

    public static void release() {
        instance = null;
    }

    /**
     * Zero means now, taken in whole seconds; any other value is stored as is and must also be
     * seconds, because sendDraw multiplies it by 1000.
     */
    public final void setStartTime(long startTime) {
        if (startTime == 0L) {
            // 开始时间以秒为单位
            this.startTime = System.currentTimeMillis() / 1000L;
        } else {
            this.startTime = startTime;
        }
    }

    public final void sendDraw(String uid, int page, CDrawable drawable) {
        float startTime = 0.0F;

        if (this.startTime > 0L) {
            // Worked example: a start of 1000 s and a clock of 1003456 ms give 3456 ms. Then
            // 3456*10/1000 = 34 in integer division, and 34/10 = 3.4, so the offset is in seconds,
            // truncated to tenths.
            long costTime = System.currentTimeMillis() - this.startTime * 1000L;
            costTime = costTime * 10L / 1000L;
            startTime = (float) costTime / 10.0F;
        }

        String draw = DrawableMessage.encodeDrawable(uid, page, startTime, drawable);
        HttpDispatcher.getInstance().execute(new DrawRequest(this, draw, null));
    }

    public interface DrawListener {
    }
}
