/*
 * Writes encoded audio and video samples into an MP4 file through MediaMuxer, with all muxer work
 * serialized on one HandlerThread. The public methods post messages while holding a lock, and
 * MuxerHandler applies them in order. Its state goes IDLE to READY on start, READY to RUNNING once
 * both a video and an audio track are added, and to STOPPED on stop. Samples arrive as pooled
 * MuxerData objects that go back to the pool after writing. One shared instance is created lazily,
 * by getInstance or startMuxer.
 */
package com.zalrerex.livestreaming.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.Pools;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

public class MediaMuxerCore {
    public static final int TRACK_VIDEO = 0;
    public static final int TRACK_AUDIO = 1;
    private static MediaMuxerCore instance;
    private final Object lock = new Object();
    private HandlerThread muxerThread;
    private MuxerHandler muxerHandler;

    /**
     * Every instance starts its own HandlerThread, and the handler is bound to that thread's
     * looper, so handleMessage never runs on the caller's thread.
     */
    public MediaMuxerCore() {
        this.muxerThread = new HandlerThread("MediaMuxerCore,muxerHandlerThread");
        this.muxerThread.start();
        this.muxerHandler = new MuxerHandler(this.muxerThread.getLooper());
    }
    /**
     * Double-checked creation: the class lock is taken only while no instance exists.
     */
    public static MediaMuxerCore getInstance() {
        if (instance == null) {
            synchronized (MediaMuxerCore.class) {
                if (instance == null) {
                    instance = new MediaMuxerCore();
                }
            }
        }
        return instance;
    }
    public static void startMuxer(String outputPath) {
        if (instance == null) {
            synchronized (MediaMuxerCore.class) {
                if (instance == null) {
                    instance = new MediaMuxerCore();
                }
            }
        }
        instance.start(outputPath);
    }
    public static void stopMuxer() {
        synchronized (MediaMuxerCore.class) {
            if (instance != null) {
                instance.stop();
            }
        }
    }
    public void addMuxerData(MuxerData muxerData) {
        synchronized (this.lock) {
            this.muxerHandler.addMuxterData(muxerData);
        }
    }
    public void addTrackIndex(int trackIndex, MediaFormat mediaFormat) {
        synchronized (this.lock) {
            this.muxerHandler.addTrackIndex(trackIndex, mediaFormat);
        }
    }

    /**
     * quitSafely lets messages already due finish before the looper ends; clearing instance makes
     * the next getInstance build a fresh muxer thread.
     */
    public void release() {
        synchronized (this.lock) {
            if (this.muxerHandler != null) {
                this.muxerHandler.getLooper().quitSafely();
            }
            instance = null;
        }
    }

    public void start(String outputPath) {
        synchronized (this.lock) {
            this.muxerHandler.start(outputPath);
        }
    }

    public void stop() {
        synchronized (this.lock) {
            this.muxerHandler.stop();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackIndex {
    }

    /**
     * Its fields are read and changed only inside handleMessage, so they are touched only on the
     * muxer thread.
     */
    static class MuxerHandler extends Handler {
        private static final int MSG_START = 1;
        private static final int MSG_ADD_TRACK = 2;
        private static final int MSG_ADD_DATA = 4;
        private static final int MSG_STOP = 5;
        private MediaMuxer mediaMuxer;
        private boolean audioAdded;
        private boolean videoAdded;
        private int videoTrack = -1;
        private int audioTrack = -1;
        private STATE state = STATE.IDLE;

        enum STATE {
            IDLE, READY, RUNNING, STOPPED
        }

        public MuxerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Drops pending start and sample messages, so samples queued before a restart are never
         * written.
         */
        public void start(String path) {
            removeMessages(MSG_START);
            removeMessages(MSG_ADD_DATA);
            sendMessage(obtainMessage(MSG_START, path));
        }

        /**
         * Pending samples are removed before the track message is queued, so no sample is handled
         * after a track change it came before.
         */
        public void addTrackIndex(int trackIdx, MediaFormat trackFormat) {
            removeMessages(MSG_ADD_DATA);
            sendMessage(obtainMessage(MSG_ADD_TRACK, trackIdx, 0, trackFormat));
        }

        public void addMuxterData(MuxerData data) {
            sendMessage(obtainMessage(MSG_ADD_DATA, data));
        }

        public void stop() {
            // Queued samples are discarded so that stop is not delayed behind them.
            removeMessages(MSG_ADD_DATA);
            sendMessage(obtainMessage(MSG_STOP));
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_START:
                    // A start message while READY or RUNNING is ignored; from IDLE or STOPPED it
                    // opens a new file. If the MediaMuxer cannot be created, the state still
                    // becomes READY with a null muxer, and later track messages are then ignored.
                    if(state != STATE.READY && state != STATE.RUNNING){
                        String path = (String)msg.obj;
                        videoAdded = audioAdded = false;
                        try {
                            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mediaMuxer = null;
                        }
                        state = STATE.READY;
                    }
                    break;
                case MSG_ADD_TRACK:
                    if(state == STATE.READY && mediaMuxer != null){
                        MediaFormat format = (MediaFormat)msg.obj;
                        int track = msg.arg1;
                        // Stays 0 if addTrack throws, and that value is still recorded for the
                        // track below.
                        int index = 0;
                        try{
                            index = mediaMuxer.addTrack(format);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Any value other than TRACK_VIDEO counts as audio.
                        if(track == TRACK_VIDEO){
                            videoTrack = index;
                            videoAdded = true;
                        }else{
                            audioTrack = index;
                            audioAdded = true;
                        }
                        // MediaMuxer must have every track added before start, so writing begins
                        // only after both video and audio have arrived, in either order.
                        if(videoAdded && audioAdded){
                            mediaMuxer.start();
                            state = STATE.RUNNING;
                        }
                    }
                    break;
                case MSG_ADD_DATA:
                    // Outside RUNNING, for example before both tracks exist, the sample is ignored
                    // and not recycled.
                    if(state == STATE.RUNNING){
                        MuxerData data = (MuxerData)msg.obj;
                        // Maps the caller's TRACK_VIDEO or TRACK_AUDIO constant to the track index
                        // that MediaMuxer returned.
                        int track = data.trackIndex == TRACK_VIDEO ? videoTrack : audioTrack;
                        try{
                            mediaMuxer.writeSampleData(track, data.buffer, data.info);
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            data.recycle();//release data
                        }
                    }
                    break;
                case MSG_STOP:
                    // Stop and release are wrapped separately so that release is still tried when
                    // stop throws.
                    if (mediaMuxer != null) {
                        try {
                            mediaMuxer.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            mediaMuxer.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mediaMuxer = null;
                    state = STATE.STOPPED;
                    break;
                default: break;
            }
        }
    }

    /**
     * Pooled holder for one sample, so allocations are not needed for every buffer; the pool keeps
     * at most 100 spare objects.
     */
    public static class MuxerData {
        private static final Pools.SynchronizedPool<MuxerData> pool = new Pools.SynchronizedPool<>(100);
        int trackIndex;
        ByteBuffer buffer;
        MediaCodec.BufferInfo info;
        public MuxerData(){}
        /**
         * A new object still gets its own BufferInfo, because set creates one when info is null.
         */
        public MuxerData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info){
            set(trackIndex,buffer,info);
        }

        /**
         * Takes a spare object from the pool, or allocates one when the pool is empty.
         */
        public static MuxerData obtain() {
            MuxerData data = pool.acquire();
            if (data == null) {
                return new MuxerData();
            }
            return data;
        }

        public static MuxerData obtain(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            MuxerData data = pool.acquire();
            if (data == null) {
                return new MuxerData(trackIndex, buffer, bufferInfo);
            }
            data.set(trackIndex, buffer, bufferInfo);
            return data;
        }

        /**
         * The object must not be used after this, because the next obtain may hand it out again.
         */
        public void recycle(){
            pool.release(this);
        }

        /**
         * The ByteBuffer is kept by reference, while the BufferInfo fields are copied into this
         * object's own info, so the caller may reuse its BufferInfo afterwards.
         */
        public void set(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo){
            this.trackIndex = trackIndex;
            this.buffer = buffer;
            if(info == null){
                info = new MediaCodec.BufferInfo();
            }
            info.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }
}
