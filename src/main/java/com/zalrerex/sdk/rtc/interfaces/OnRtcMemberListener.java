/*
 * Receives changes in who is on stage: kicks, joins with the user's video view, leaves, going
 * offline with a reason, and invites.
 */
package com.zalrerex.sdk.rtc.interfaces;

import android.view.View;

import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

/**
 * 讲台成员变化
 */
public interface OnRtcMemberListener {
    void onKick(RtcUserEntity entity);

    /**
     * @param view the user's video
     */
    void onUp(RtcUserEntity entity, View view);

    void onDown(RtcUserEntity entity);

    void onOffline(RtcUserEntity entity, int reason);

    void onInvite();
}
