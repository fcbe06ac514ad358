package com.zalrerex.livestreaming.core;

import java.nio.ByteBuffer;

/**
 * FLV tag bodies for RTMP: the audio and video tag headers, and the AVC decoder configuration
 * record built from the encoder's SPS and PPS.
 */
public class Packager {
    public static class FLVPackager {
        public static final int FLV_AUDIO_TAG_LENGTH = 2;
        public static final int FLV_VIDEO_TAG_LENGTH = 5;
        public static final int NALU_HEADER_LENGTH = 4;

        /**
         * AAC, 44 kHz, 16 bit, stereo (0xAF), then 0 for the AudioSpecificConfig or 1 for a raw
         * frame.
         */
        public static void fillFlvAudioTag(byte[] dst, int pos, boolean isAACSequenceHeader) {
            dst[pos] = (byte) 0xAF;
            dst[pos + 1] = isAACSequenceHeader ? (byte) 0 : (byte) 1;
        }

        /**
         * Key or inter frame of AVC (0x17 / 0x27), 0 for the configuration record or 1 for NAL
         * units, then a zero composition time.
         */
        public static void fillFlvVideoTag(byte[] dst, int pos, boolean isAVCSequenceHeader, boolean isIDR) {
            dst[pos] = isIDR ? (byte) 0x17 : (byte) 0x27;
            dst[pos + 1] = isAVCSequenceHeader ? (byte) 0 : (byte) 1;
            dst[pos + 2] = 0;
            dst[pos + 3] = 0;
            dst[pos + 4] = 0;
        }

        /**
         * The AVCDecoderConfigurationRecord of one SPS and one PPS (each without its start code),
         * behind the 5-byte video tag header.
         */
        public static byte[] generateAVCDecoderConfigurationRecord(byte[] sps, byte[] pps) {
            byte[] record = new byte[FLV_VIDEO_TAG_LENGTH + 11 + sps.length + pps.length];
            fillFlvVideoTag(record, 0, true, true);
            ByteBuffer out = ByteBuffer.wrap(record, FLV_VIDEO_TAG_LENGTH, record.length - FLV_VIDEO_TAG_LENGTH);
            out.put((byte) 1);
            out.put(sps.length > 1 ? sps[1] : 0);
            out.put(sps.length > 2 ? sps[2] : 0);
            out.put(sps.length > 3 ? sps[3] : 0);
            out.put((byte) 0xFF);
            out.put((byte) 0xE1);
            out.putShort((short) sps.length);
            out.put(sps);
            out.put((byte) 1);
            out.putShort((short) pps.length);
            out.put(pps);
            return record;
        }

        /**
         * A buffer's bytes after its Annex-B start code (00 00 01 or 00 00 00 01), if it has one.
         */
        public static byte[] stripStartCode(ByteBuffer buffer) {
            ByteBuffer b = buffer.duplicate();
            int skip = 0;
            if (b.remaining() >= 4 && b.get(b.position()) == 0 && b.get(b.position() + 1) == 0) {
                skip = b.get(b.position() + 2) == 1 ? 3 : (b.get(b.position() + 2) == 0 && b.get(b.position() + 3) == 1 ? 4 : 0);
            }
            b.position(b.position() + skip);
            byte[] out = new byte[b.remaining()];
            b.get(out);
            return out;
        }
    }
}
