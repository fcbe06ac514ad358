package com.zalrerex.livestreaming.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.zalrerex.livestreaming.tools.LogTools;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Muxer manager,use add data and trackIndex in muxer
 */
public class MuxerManager {

    /**
     * add data in muxer
     *
     * @param mediaMuxerCore mediaMuxerCore muxer data struct instance
     * @param trackIndex     track index
     * @param outputBuffer   mediaCodec output data
     * @param bufferInfo     mediaCodec output data buffer info
     */
    public static void addMuxerData(MediaMuxerCore mediaMuxerCore, int trackIndex, ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo, MediaFormat mediaFormat) {
        if (outputBuffer == null || mediaMuxerCore == null) {
            return;
        }

        // Codec config data already travels in the MediaFormat given to addTrack, so it is not
        // queued as a sample. This sets size on the caller's bufferInfo.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            LogTools.d("ignoring BUFFER_FLAG_CODEC_CONFIG");
            bufferInfo.size = 0;
        }

        // empty buffers are dropped
        if (bufferInfo.size != 0) {
            ((Buffer) outputBuffer).position(bufferInfo.offset);
            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
            // The buffer was narrowed above to offset..offset+size, so only this sample's bytes
            // are written. The Buffer casts keep the calls bound to Buffer methods on older
            // runtimes.
            if (mediaMuxerCore != null) {
                mediaMuxerCore.addMuxerData(MediaMuxerCore.MuxerData.obtain(trackIndex, outputBuffer, bufferInfo));
            }
        }
    }


    /**
     * add track index in muxer,and muxer start
     *
     * @param trackIndex     0 is video,1 is audio
     * @param mediaMuxerCore mediaMuxerCore instance
     */
    public static void addTrackIndex(MediaMuxerCore mediaMuxerCore, int trackIndex, MediaFormat mediaFormat) {
        // A null core is ignored. trackIndex 0 is video and 1 is audio, matching TRACK_VIDEO and
        // TRACK_AUDIO.
        if (mediaMuxerCore != null) {
            mediaMuxerCore.addTrackIndex(trackIndex, mediaFormat);
            if (trackIndex == MediaMuxerCore.TRACK_AUDIO) {
                LogTools.d("addTrackIndex 添加音轨:" + mediaFormat.toString());
            } else if (trackIndex == MediaMuxerCore.TRACK_VIDEO) {
                LogTools.d("addTrackIndex 添加视轨:" + mediaFormat.toString());
            }
        }
    }
}
