package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.whiteboard.util.DrawableIDGenerateTool;

/**
 * Whiteboard drawable ids of this teacher: the xid and the time of creation.
 */
class XidDrawableIdGenerator implements DrawableIDGenerateTool.IDGenerator {
    private String xid;

    XidDrawableIdGenerator(LiveRtcPresenterImpl presenter, String xid) {
        this.xid = xid;
    }

    @Override
    public String generateId() {
        return xid + "_" + System.currentTimeMillis();
    }
}
