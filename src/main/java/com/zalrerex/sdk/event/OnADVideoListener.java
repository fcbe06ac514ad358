package com.zalrerex.sdk.event;

import com.zalrerex.sdk.config.ADConfig;

/**
 * 广告视频监听
 */
public interface OnADVideoListener {
    void onADPrepare(ADConfig adConfig);

    /**
     * @param what 1 the ad plays, 2 it has ended, 3 it was skipped
     */
    void onADVideoStatusChange(int what, String info);

    /**
     * @param time seconds left of the ad
     */
    void OnADCountDownTime(int time);
}
