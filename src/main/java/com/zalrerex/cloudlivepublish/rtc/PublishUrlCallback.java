/*
 * Receives the result of authorising the RTMP push URL. On success it pushes the current
 * transcoding layout and adds the URL as a transcoded publish stream, then marks the manager
 * joined. On failure it clears that flag and forwards the code and message to the manager's error
 * listener.
 */
package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.model.LiveStreamAuthModel;

final class PublishUrlCallback implements LiveStreamAuthModel.Callback {
    private RtcManager manager;


    PublishUrlCallback(RtcManager rtcManager) {
        this.manager = rtcManager;
    }

    @Override
    public final void onFailure(int errCode, String errMsg) {
        manager.joined = false;
        if (manager.errorListener != null) {
            manager.errorListener.onError(errCode, errMsg);
        }
    }

    @Override
    public final void onSuccess(String pushUrl) {
        if (manager.rtcController != null) {
            manager.rtcController.setLiveTranscoding();
            manager.rtcController.addPublishStreamUrl(pushUrl, true);
        }
        manager.joined = true;
    }
}
