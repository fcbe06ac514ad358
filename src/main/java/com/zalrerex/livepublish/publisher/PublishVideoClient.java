package com.zalrerex.livepublish.publisher;

import android.hardware.Camera;

import com.zalrerex.livestreaming.client.RESVideoClient;
import com.zalrerex.livestreaming.model.RESCoreParameters;

/**
 * The publisher's video client, which also tells its zoom and camera.
 */
final class PublishVideoClient extends RESVideoClient {
    PublishVideoClient(RESCoreParameters params) {
        super(params);
    }

    float getZoom() {
        return zoom;
    }

    Camera getCamera() {
        return camera;
    }
}
