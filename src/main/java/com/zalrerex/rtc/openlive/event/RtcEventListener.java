/*
 * Fourteen callbacks, one per engine event. They cover joining and rejoining, remote users
 * joining, leaving and muting, network quality, errors and warnings, stream publishing, and first
 * frames.
 */
package com.zalrerex.rtc.openlive.event;

/**
 * The engine's events as RtcEngineHandler delivers them on the main thread.
 */
public interface RtcEventListener {
    void onFirstLocalVideoFrame();

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onNetworkQuality(int quality);

    void onUserOffline(int uid, int reason);

    void onUserJoined(int uid, int elapsed);

    void onUserMuteVideo(int uid, boolean muted);

    void onUserMuteAudio(int uid, boolean muted);

    void onError(int err);

    void onWarning(int warn);

    void onRejoinChannelSuccess();

    void onConnectionLost();

    void onConnectionInterrupted();

    void onStreamPublish(int err);

    void onFirstRemoteVideoDecoded(int uid);
}
