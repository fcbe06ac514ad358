/*
 * Runs on its own thread and keeps pulling encoder output until requestStop is called. A format
 * change becomes the AVC sequence header and registers the video track with the muxer. Each data
 * buffer becomes an FLV video tag. Its time is taken from the first buffer, and it goes to the
 * collecter and then to the muxer along with the codec's current format. Configuration buffers and
 * empty buffers are only released back to the codec.
 */
package com.zalrerex.livestreaming.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.zalrerex.livestreaming.rtmp.RESFlvData;
import com.zalrerex.livestreaming.rtmp.RESFlvDataCollecter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Drains the video encoder's output: the SPS and PPS go out once as the AVC sequence header, each
 * frame as an FLV video tag of one length-prefixed NAL unit; frames also go to the file muxer.
 */
public class VideoSenderThread extends Thread {
    private final MediaCodec codec;
    private final RESFlvDataCollecter collecter;
    /**
     * Held weakly, so get() may return null once the muxer is no longer referenced elsewhere.
     */
    private final WeakReference<MediaMuxerCore> muxerRef;
    /**
     * Set from another thread, hence volatile.
     */
    private volatile boolean stopped = false;
    /**
     * Presentation time of the first output buffer in milliseconds; 0 until that buffer arrives.
     */
    private long baseTimeMs = 0L;

    VideoSenderThread(String name, MediaCodec codec, RESFlvDataCollecter collecter, MediaMuxerCore muxer) {
        super(name);
        this.codec = codec;
        this.collecter = collecter;
        muxerRef = new WeakReference<>(muxer);
    }

    final void requestStop() {
        stopped = true;
        // The loop sees the flag once the current dequeue returns, within its 5 ms timeout.
        interrupt();
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!stopped) {
            // The timeout is in microseconds (5 ms), which keeps the stop flag checked often;
            // other negative codes simply loop again.
            int index = codec.dequeueOutputBuffer(info, 5000);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                ByteBuffer sps = format.getByteBuffer("csd-0");
                ByteBuffer pps = format.getByteBuffer("csd-1");
                if (sps != null && pps != null) {
                    byte[] record = Packager.FLVPackager.generateAVCDecoderConfigurationRecord(
                            Packager.FLVPackager.stripStartCode(sps), Packager.FLVPackager.stripStartCode(pps));
                    // The header goes out with dts 0, is never droppable, and is flagged key so a
                    // full sender queue keeps it.
                    send(record, 0, false, true);
                }
                MuxerManager.addTrackIndex(muxerRef.get(), MediaMuxerCore.TRACK_VIDEO, format);
            } else if (index >= 0) {
                if (baseTimeMs == 0L) {
                    // Example: a first pts of 2,000,000 µs sets the base to 2000 ms, so a later
                    // pts of 2,066,666 µs is sent with dts 66.
                    baseTimeMs = info.presentationTimeUs / 1000;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size != 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    // Position and limit narrow the buffer to the valid region the BufferInfo
                    // describes.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    byte[] nalu = Packager.FLVPackager.stripStartCode(data);
                    boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    int headLength = Packager.FLVPackager.FLV_VIDEO_TAG_LENGTH + Packager.FLVPackager.NALU_HEADER_LENGTH;
                    byte[] tag = new byte[headLength + nalu.length];
                    Packager.FLVPackager.fillFlvVideoTag(tag, 0, false, key);
                    // Right after the tag header comes the NAL length as a big-endian int, and
                    // then the NAL bytes. Example: a 1000-byte NAL makes the tag headLength + 1000
                    // bytes long.
                    ByteBuffer.wrap(tag, Packager.FLVPackager.FLV_VIDEO_TAG_LENGTH, Packager.FLVPackager.NALU_HEADER_LENGTH).putInt(nalu.length);
                    System.arraycopy(nalu, 0, tag, headLength, nalu.length);
                    send(tag, (int) (info.presentationTimeUs / 1000 - baseTimeMs), true, key);
                    // The position is reset so the muxer reads the region from its start, whatever
                    // the strip left.
                    data.position(info.offset);
                    MuxerManager.addMuxerData(muxerRef.get(), MediaMuxerCore.TRACK_VIDEO, data, info, codec.getOutputFormat());
                }
                // Released only after the muxer hand-off, since a released buffer goes back to the
                // codec for reuse.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    private void send(byte[] tag, int dts, boolean droppable, boolean key) {
        RESFlvData flvData = new RESFlvData();
        flvData.droppable = droppable;
        flvData.byteBuffer = tag;
        flvData.size = tag.length;
        flvData.dts = dts;
        flvData.isKeyframe = key;
        flvData.flvTagType = RESFlvData.FLV_RTMP_PACKET_TYPE_VIDEO;
        collecter.collect(flvData, RESFlvData.FLV_RTMP_PACKET_TYPE_VIDEO);
    }
}
