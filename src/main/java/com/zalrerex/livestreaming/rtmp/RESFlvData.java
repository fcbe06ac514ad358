package com.zalrerex.livestreaming.rtmp;

/**
 * One FLV tag body: audio (8) or video (9), its decode time in ms, and whether a full sender queue
 * may drop it.
 */
public class RESFlvData {
    public static final int FLV_RTMP_PACKET_TYPE_VIDEO = 9;
    public static final int FLV_RTMP_PACKET_TYPE_AUDIO = 8;
    public boolean droppable;
    public byte[] byteBuffer;
    public int size;
    public int dts;
    public int flvTagType;
    public boolean isKeyframe;
}
