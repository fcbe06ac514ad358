package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;

/**
 * A stage user's draw power changed (status 1 given, 2 taken): the user's entry is updated and the
 * whiteboard power listener told.
 */
final class WhiteboardPowerCallback implements RtcMessageRouter.PowerListener {
    private RtcManager manager;

    WhiteboardPowerCallback(RtcManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPowerChanged(int xid, int status) {
        if (manager.rtcController == null) {
            return;
        }
        RtcUserEntity entity = manager.rtcController.updateDrawPower(xid, status);
        if (entity != null && manager.whiteboardListener != null) {
            if (status == 1) {
                manager.whiteboardListener.onDrawEnable(entity);
            } else {
                manager.whiteboardListener.onDrawDisable(entity);
            }
        }
    }
}
