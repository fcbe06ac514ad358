/*
 * Entry point for fetching playback preparation data. The constructor stores the application
 * context in ContextHolder. Each request goes to one lazily created PreDataForPlaybackInitModel,
 * which is reused for later calls.
 */
package com.zalrerex.sdk.http;

import android.content.Context;
import android.support.annotation.Nullable;

import com.zalrerex.sdk.model.PreDataForPlaybackInitModel;
import com.zalrerex.sdk.model.converter.DataConverter;

import io.reactivex.annotations.NonNull;

public class PreDataRequestManager {

    private PreDataForPlaybackInitModel playbackModel;

    public PreDataRequestManager(@NonNull Context context) {
        // Only the application context reaches the global holder, never the passed-in
        // Activity-level context itself.
        ContextHolder.init(context.getApplicationContext());
    }

    public void requestPlaybackData(@Nullable String playBackId, DataConverter dataConverter,
                                    PreDataForPlaybackInitModel.Callback callback) {
        if (playbackModel == null) {
            playbackModel = new PreDataForPlaybackInitModel();
        }

        playbackModel.initPlayback(playBackId, dataConverter, callback);
    }
}
