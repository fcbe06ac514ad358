/*
 * Callback that receives a message when connecting to the video fails.
 */
package com.zalrerex.sdk.event;

public interface VideoConnectListener {
    void connectVideoError(String msg);
}
