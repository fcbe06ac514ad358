package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.whiteboard.util.DrawableIDGenerateTool;

/**
 * Whiteboard drawable ids of this teacher: the xid and the time of creation.
 */
class LiveRtcPresenterImpl$4 implements DrawableIDGenerateTool.IDGenerator {
    private String xid;

    LiveRtcPresenterImpl$4(LiveRtcPresenterImpl presenter, String xid) {
        this.xid = xid;
    }

    @Override
    public String generateId() {
        return xid + "_" + System.currentTimeMillis();
    }
}
