/*
 * Completes RtcController setup once RtcModel returns the session data. It stores the data,
 * initialises the engine with its app id, applies the encoder configuration built from the video
 * profile and creates the host's local preview. It then enables web SDK interoperability, starts
 * the preview and reports success through the controller's RtcCallback. A failure goes to the same
 * callback.
 */
package com.zalrerex.cloudlivepublish.rtc;

import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.model.RtcModel;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcEntity;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;

final class RtcInitCallback implements RtcModel.OnRtcInitCallback {
    private RtcController controller;

    private RtcUserEntity entity;

    RtcInitCallback(RtcController controller, RtcUserEntity zhuboEntity) {
        this.controller = controller;
        this.entity = zhuboEntity;
    }

    @Override
    public final void onInitFail(int errCode, String errMsg) {
        if (controller.callback != null) {
            controller.callback.onFail(errCode, errMsg);
        }
    }

    @Override
    public final void onInitSuccess(RtcEntity entity) {
        controller.rtcEntity = entity;
        // A null entity is still stored, but setup is skipped and no success is reported; the same
        // happens if the engine was already released.
        if (entity != null && controller.engineHandler != null) {
            controller.engineHandler.init(entity.getAppID());
            controller.engineHandler.setVideoProfile(FileCache.createEncoderConfiguration(controller.videoProfile));
            controller.engineHandler.configEngine(1);
            controller.createLocalVideo(this.entity);
            controller.engineHandler.enableWebSdkInteroperability(true);
            controller.engineHandler.startPreview();
            if (controller.callback != null) {
                controller.callback.onSuccess();
            }
        }

    }
}
