package com.zalrerex.cloudlivepublish.whiteboard;

import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;

/**
 * A stage user's whiteboard draw power was given or taken back.
 */
public interface OnWhiteboardPowerListenter {
    void onDrawEnable(RtcUserEntity entity);

    void onDrawDisable(RtcUserEntity entity);
}
