package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

/**
 * 白板绘制权限: the teacher gives or takes the user's right to draw.
 */
public interface OnWhiteboardPowerListener {
    void onDrawEnable(RtcUserEntity entity);

    void onDrawDisable(RtcUserEntity entity);
}
