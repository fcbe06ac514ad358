/*
 * Each start builds a mono AAC-LC encoder and a sender thread that drains it toward the collector;
 * stop joins that thread before freeing the encoder. Between them, queueAudio passes each PCM
 * chunk through the current filter, if any, and into a free encoder input buffer stamped with
 * microseconds since start. The filter is swapped and used under filterLock, which acquireFilter
 * holds until releaseFilter.
 */
package com.zalrerex.livestreaming.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.zalrerex.livestreaming.filter.softaudiofilter.BaseSoftAudioFilter;
import com.zalrerex.livestreaming.model.RESCoreParameters;
import com.zalrerex.livestreaming.rtmp.RESFlvDataCollecter;
import com.zalrerex.livestreaming.tools.LogTools;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PCM chunks through the soft audio filter into the AAC encoder, whose output AudioSenderThread
 * turns into FLV tags.
 */
public class RESSoftAudioCore {
    private final RESCoreParameters params;
    private final ReentrantLock filterLock = new ReentrantLock();
    private BaseSoftAudioFilter filter;
    private MediaCodec encoder;
    private AudioSenderThread senderThread;
    private byte[] filtered;
    /**
     * Counts chunks passed to the filter; not reset between starts.
     */
    private int sequence;
    private long startUs;

    public RESSoftAudioCore(RESCoreParameters params) {
        this.params = params;
    }

    public synchronized boolean start(RESFlvDataCollecter collecter) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, params.audioSampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, params.audioBitrate);
            // Input buffers are sized for one recorder chunk.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, params.audioBufferSize);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (Exception e) {
            LogTools.e("audio encoder:" + e);
            // On failure no sender thread starts and queueAudio stays a no-op.
            encoder = null;
            return false;
        }
        // Zero point for input timestamps.
        startUs = System.nanoTime() / 1000;
        senderThread = new AudioSenderThread("AudioSenderThread", encoder, collecter, MediaMuxerCore.getInstance());
        senderThread.start();
        return true;
    }

    public synchronized void stop() {
        if (senderThread != null) {
            senderThread.requestStop();
            try {
                // The join has no timeout; the encoder is stopped only after the thread that reads
                // it has ended.
                senderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            senderThread = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    public synchronized void queueAudio(byte[] pcm) {
        if (encoder == null) {
            return;
        }
        byte[] chunk = pcm;
        filterLock.lock();
        try {
            if (filter != null) {
                // Reused between chunks and reallocated only when the chunk size changes.
                if (filtered == null || filtered.length != pcm.length) {
                    filtered = new byte[pcm.length];
                }
                // If the filter returns false, the unfiltered chunk is encoded instead.
                if (filter.onFrame(pcm, filtered, System.currentTimeMillis(), sequence++)) {
                    chunk = filtered;
                }
            }
        } finally {
            filterLock.unlock();
        }
        // Non-blocking: with no free input buffer the chunk is dropped.
        int index = encoder.dequeueInputBuffer(0);
        if (index >= 0) {
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            input.put(chunk);
            // A chunk queued 20 ms after start is stamped 20000.
            encoder.queueInputBuffer(index, 0, chunk.length, System.nanoTime() / 1000 - startUs, 0);
        }
    }

    public void setFilter(BaseSoftAudioFilter audioFilter) {
        filterLock.lock();
        try {
            if (filter != null) {
                filter.onDestroy();
            }
            filter = audioFilter;
            if (audioFilter != null) {
                // The filter is told the chunk size in bytes.
                audioFilter.onInit(params.audioBufferSize);
            }
        } finally {
            filterLock.unlock();
        }
    }

    /**
     * Locks the filter until releaseFilter.
     */
    public BaseSoftAudioFilter acquireFilter() {
        // Returns with the lock held, possibly with a null filter; setFilter and queueAudio
        // callers wait meanwhile.
        filterLock.lock();
        return filter;
    }

    public void releaseFilter() {
        // Must run on the thread that acquired, otherwise ReentrantLock throws
        // IllegalMonitorStateException.
        filterLock.unlock();
    }
}
