/*
 * Owns the microphone recorder and the audio core; prepare must run first, since it creates both,
 * then start and stop may alternate, and destroy stops and frees the recorder. A dedicated thread
 * reads fixed-size chunks while the volatile recording flag is set and queues each full chunk to
 * the core, which encodes it and sends tags to the collector given to start.
 */
package com.zalrerex.livestreaming.client;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalrerex.livestreaming.core.RESSoftAudioCore;
import com.zalrerex.livestreaming.filter.softaudiofilter.BaseSoftAudioFilter;
import com.zalrerex.livestreaming.model.RESConfig;
import com.zalrerex.livestreaming.model.RESCoreParameters;
import com.zalrerex.livestreaming.rtmp.RESFlvDataCollecter;
import com.zalrerex.livestreaming.tools.LogTools;

/**
 * The microphone side: records 16-bit mono PCM in chunks of audioBufferSize bytes and hands them
 * to the audio core while streaming.
 */
public class RESAudioClient {
    private final RESCoreParameters params;
    private RESSoftAudioCore core;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording;

    public RESAudioClient(RESCoreParameters params) {
        this.params = params;
    }

    public boolean prepare(RESConfig config) {
        core = new RESSoftAudioCore(params);
        int minSize = AudioRecord.getMinBufferSize(params.audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The recorder's buffer holds at least four chunks, or the platform minimum if that is
            // larger; a constructor failure or an uninitialized state makes prepare return false.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, params.audioSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, params.audioBufferSize * 4));
        } catch (Exception e) {
            LogTools.e("AudioRecord:" + e);
            return false;
        }
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public synchronized boolean start(RESFlvDataCollecter collecter) {
        // If the encoder cannot start, recording never begins.
        if (!core.start(collecter)) {
            return false;
        }
        recording = true;
        audioRecord.startRecording();
        recordThread = new Thread("AudioRecordThread") {
            @Override
            public void run() {
                while (recording) {
                    // A fresh array for each read; short or failed reads, and any read finishing
                    // after stop cleared the flag, are dropped.
                    byte[] chunk = new byte[params.audioBufferSize];
                    int size = audioRecord.read(chunk, 0, chunk.length);
                    if (recording && size == chunk.length) {
                        core.queueAudio(chunk);
                    }
                }
            }
        };
        recordThread.start();
        return true;
    }

    public synchronized boolean stop() {
        if (recordThread != null) {
            // Clearing the flag ends the loop after its current read; the join waits at most one
            // second before the recorder is stopped.
            recording = false;
            try {
                recordThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
            audioRecord.stop();
        }
        // The core is stopped even when recording never started.
        core.stop();
        return true;
    }

    public void setSoftAudioFilter(BaseSoftAudioFilter filter) {
        core.setFilter(filter);
    }

    public BaseSoftAudioFilter acquireSoftAudioFilter() {
        return core.acquireFilter();
    }

    public void releaseSoftAudioFilter() {
        core.releaseFilter();
    }

    public void destroy() {
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
