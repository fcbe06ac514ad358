/*
 * A plain holder filled once at prepare time and read by the clients, cores and sender, with fixed
 * audio defaults.
 */
package com.zalrerex.livestreaming.model;

/**
 * The parameters the clients, cores and sender share once prepared.
 */
public class RESCoreParameters {
    public int filterMode;
    public String rtmpAddr;
    public boolean printDetailMsg;
    public int senderQueueLength;
    public boolean done;
    public int videoWidth;
    public int videoHeight;
    public int videoFPS;
    public int videoBitrate;
    public int frontCameraDirectionMode;
    public int backCameraDirectionMode;
    public int audioSampleRate = 44100;
    /**
     * 64 × 1024 = 65,536 bits per second.
     */
    public int audioBitrate = 64 * 1024;
    public int audioBufferSize = 2048;

    @Override
    public String toString() {
        // Audio values are left out of the text.
        return "filterMode=" + filterMode + ",rtmpAddr=" + rtmpAddr + ",video=" + videoWidth + "x" + videoHeight
                + "@" + videoFPS + ",bitrate=" + videoBitrate + ",senderQueueLength=" + senderQueueLength + ",done=" + done;
    }
}
