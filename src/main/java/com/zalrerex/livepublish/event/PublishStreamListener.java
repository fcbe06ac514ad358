/*
 * Callbacks for each stage of the push connection: opening, closing, reconnecting, and a failed
 * write.
 */
package com.zalrerex.livepublish.event;

/**
 * The push stream's connection events.
 */
public interface PublishStreamListener {
    void onStreamOpenSuccess();

    void onStreamOpenFail();

    void onStreamCloseSuccess();

    void onStreamCloseFail();

    void onStreamReconnecting();

    void onStreamReconnectSuccess();

    void onStreamReconnectFail();

    void onStreamWritFail();
}
