package com.zalrerex.sdk.rtc.interfaces;

/**
 * 连麦状态: the teacher opens or closes the stage; the engine's connection while on stage.
 */
public interface OnRtcStatusListener {
    void onOpen();

    void onClose();

    void onConnectionInterrupted();

    void onReConnectSuccess();
}
