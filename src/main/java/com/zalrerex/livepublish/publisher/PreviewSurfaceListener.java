/*
 * Forwards the preview TextureView's surface events to the publisher's client: the preview starts
 * when the surface is available, stops when it is destroyed and is resized when its size changes.
 * Start and stop also wait for previewReady, which prepare() sets.
 */
package com.zalrerex.livepublish.publisher;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * 预览监听
 */
final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    private LivePublisher publisher;

    PreviewSurfaceListener(LivePublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (publisher.client != null && publisher.previewReady) {
            publisher.client.startPreview(surface, width, height);
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (publisher.client != null && publisher.previewReady) {
            publisher.client.stopPreview(true);
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Resizing checks only the client, not previewReady.
        if (publisher.client != null) {
            publisher.client.updatePreview(width, height);
        }
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
