package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcEntity;

/**
 * Asks the server for the RTC channel of the room whose access token is channelId.
 */
public class RtcModel {

    public void initRtcData(String channelId, OnRtcInitCallback callback) {
        ApiService.initRtc(channelId, new RtcInitObserver(callback));
    }

    public interface OnRtcInitCallback {
        void onInitSuccess(RtcEntity entity);

        void onInitFail(int errCode, String errMsg);
    }
}
