package com.zalrerex.cloudlivepublish.rtc.interfaces;

import android.view.View;

import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;

/**
 * The RTC stage's members: up (with the view showing the user's video), down, kicked, offline,
 * and the applications to go up and their cancellations.
 */
public interface OnRtcMemberListener {
    void onUp(RtcUserEntity entity, View view);

    void onDown(RtcUserEntity entity);

    void onKick(RtcUserEntity entity);

    void onOffline(RtcUserEntity entity, int why);

    void onApply(RtcApplyEntity entity);

    void onCancle(RtcApplyEntity entity);
}
