/*
 * Runs one background thread that writes encoded video and audio samples into an MPEG-4 file
 * through MediaMuxer. startMuxer stores the path and creates and starts the single instance, and
 * the thread opens the muxer at that path. Producers then register both tracks through
 * addTrackIndex, and the muxer starts when the second one is added. After that, addMuxerData
 * queues pooled MuxerData objects, which the thread removes in FIFO order, writes to the matching
 * track and recycles. stopMuxer sets stopped, drops queued data and wakes the thread, which then
 * stops and releases the muxer before it exits.
 */
package com.zalrerex.livestreaming.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.v4.util.Pools;
import android.util.Log;

import com.zalrerex.livestreaming.tools.LogTools;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * MediaMuxerThread start mediaMuxer
 */
public class MediaMuxerThread extends Thread {

    /**
     * These are the callers' track ids, not the muxer's own track numbers, which addTrackIndex
     * stores in videoTrack and audioTrack.
     */
    public static final int TRACK_VIDEO = 0;
    public static final int TRACK_AUDIO = 1;

    /**
     * The muxing thread waits on this monitor while tracks are missing or the queue is empty, and
     * addTrackIndex, addMuxerData and stopMuxer notify it.
     */
    private final Object lock = new Object();
    /**
     * Producers add from other threads, and the consumer removes under the Vector's own monitor.
     */
    private final Vector<MuxerData> dataQueue = new Vector<MuxerData>();
    /**
     * Set by startMuxer and cleared by stopMuxer, so a later startMuxer creates a fresh thread.
     */
    private static MediaMuxerThread instance;
    /**
     * Read once when run() begins, so a path passed to startMuxer while an instance already exists
     * is stored but not used by the running thread.
     */
    private static String outputPath;
    private static String TAG = MediaMuxerThread.class.getName();
    private MediaMuxer muxer;
    private volatile boolean videoAdded;
    private volatile boolean audioAdded;
    /**
     * Stays -1 until addTrackIndex records the index returned by MediaMuxer.addTrack.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * Becomes true once the MediaMuxer is constructed and false when the thread ends, and stays
     * false if construction threw.
     */
    private static volatile boolean ready = false;
    private volatile boolean stopped = false;

    /**
     * MediaMuxerThread single instance
     *
     * @return instance
     */
    public static MediaMuxerThread getInstance() {
        return instance;
    }

    /**
     * mediaMuxer is ready start
     *
     * @return true mediaMuxer is ready start,false is not ready
     */
    public static boolean isReadyStart() {
        return ready;
    }

    /**
     * create and mediaMuxer start
     *
     * @param path mediaMuxer will be save this path
     */
    public static void startMuxer(String path) {
        outputPath = path;
        LogTools.d("sent startMuxer");
        // The second check runs under the class monitor, so concurrent callers create and start
        // only one thread.
        if (instance == null) {

            synchronized (MediaMuxerThread.class) {
                if (instance == null) {

                    instance = new MediaMuxerThread();
                    instance.start();
                }
            }
        }
    }

    /**
     * mediaMuxer stop
     */
    public static void stopMuxer() {
        if (instance == null) {
            return;
        }

        // The steps below act on the thread that instance pointed to on entry.
        MediaMuxerThread muxerThread = instance;

        // Setting stopped before the notify lets the woken thread leave its loop, and it also
        // makes isMuxerStart false, so later addMuxerData calls drop their data.
        muxerThread.stopped = true;
        muxerThread.dataQueue.clear();

        synchronized (muxerThread.lock) {
            muxerThread.lock.notify();
        }
        // From here getInstance returns null, even though the old thread may still be stopping and
        // releasing its muxer.
        instance = null;

        LogTools.d("sent stopMuxer");
    }

    /**
     * add muxerData in queue
     *
     * @param muxerData
     */

    public void addMuxerData(MuxerData muxerData) {
        // Samples offered before both tracks are registered, or after a stop, are dropped instead
        // of queued.
        if (isMuxerStart()) {
            dataQueue.add(muxerData);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * @param trackIndex VIDEO or AUDIO
     * @see #TRACK_AUDIO
     * @see #TRACK_VIDEO
     */
    public synchronized void addTrackIndex(@TrackIndex int trackIndex, MediaFormat mediaFormat) {
        // Returns without registering if run() has not created the muxer yet, or could not create
        // it.
        if (muxer == null) {
            return;
        }
        int index = 0;
        try {
            index = muxer.addTrack(mediaFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any value other than TRACK_VIDEO is treated as audio.
        if (trackIndex == TRACK_VIDEO) {
            videoTrack = index;
            videoAdded = true;
            LogTools.d("添加视轨完成");
        } else {
            audioTrack = index;
            audioAdded = true;
            LogTools.d("添加音轨完成");
        }
        // Whichever track is registered second finds both flags set and starts the muxer here. For
        // example, when video is added first, nothing starts. When audio follows, isMuxerStart
        // turns true, muxer.start() runs and the waiting thread is woken.
        synchronized (lock) {
            if (isMuxerStart()) {
                muxer.start();
                lock.notify();
            }
        }
    }

    /**
     * @return true is add audio trackIndex
     */
    public boolean isAudioAdd() {
        return audioAdded;
    }

    /**
     * @return true mediaMuxer start
     */
    public boolean isMuxerStart() {
        return !stopped && audioAdded && videoAdded;
    }

    /**
     * @return true is add video trackIndex
     */
    public boolean isVideoAdd() {
        return videoAdded;
    }

    @Override
    public void run() {
        // If the MediaMuxer constructor throws, muxer stays null, so addTrackIndex never sets the
        // flags and the loop waits until stopMuxer.
        try {
            String path = outputPath;
            videoAdded = false;
            audioAdded = false;
            dataQueue.clear();

            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            ready = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.e(TAG, ioe.getMessage());
        }
        // Each pass does one of three things: wait while tracks are incomplete, write one queued
        // sample, or wait while the queue is empty.
        while (!stopped) {
            if (isMuxerStart()) {
                if (!dataQueue.isEmpty()) {
                    // There is a single consumer, so samples are written in the order they were
                    // queued. stopMuxer may clear the queue since the check above.
                    MuxerData data;
                    synchronized (dataQueue) {
                        data = dataQueue.isEmpty() ? null : dataQueue.remove(0);
                    }
                    if (data == null) {
                        continue;
                    }
                    int track;
                    // Maps the caller's track id to the index the muxer assigned.
                    if (data.trackIndex == MediaMuxerThread.TRACK_VIDEO) {
                        track = videoTrack;
                    } else {
                        track = audioTrack;
                    }
                    try {
                        // A failed write is logged and the loop moves on to the next sample.
                        muxer.writeSampleData(track, data.buffer, data.bufferInfo);
                        LogTools.e("sent写入混合数据,buffer.size:" + data.bufferInfo + ",track:" + track);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogTools.e("sent写入混合数据失败!" + e.getMessage());
                    } finally {
                        // The wrapper goes back to the pool after every write, whether or not the
                        // write failed.
                        data.recycle();
                    }
                } else {
                    synchronized (lock) {
                        try {
                            LogTools.d("sent等待混合数据...");
                            // Woken by addMuxerData() or stopMuxer(), which change what is checked
                            // here under the lock first, so no wake-up is lost. The loop re-checks
                            // both conditions after waking.
                            if (isMuxerStart() && dataQueue.isEmpty()) {
                                lock.wait();
                            }
                            LogTools.d("sent lock.wait()");
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                            LogTools.d("sent等待混合数据 catch:" + ie.getMessage());
                        }
                    }
                }
            } else {
                synchronized (lock) {
                    try {
                        LogTools.d("sent等待音视轨添加...");
                        // This is rechecked under the lock, so a registration or stop that
                        // happened after the branch test is seen instead of waited for.
                        if (!stopped && !isMuxerStart()) {
                            lock.wait();
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        LogTools.d("sent等待音视轨添加...catch:" + ie.getMessage());
                    }
                }
            }
        }
        // Stop and release are tried separately, so release still runs if stop throws, for example
        // when the muxer was never started.
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
                LogTools.e("mediaMuxer.stop() 异常:" + e.getMessage());
            }
            try {
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
                LogTools.e("mediaMuxer.release() 异常:" + e.toString());
            }
        }
        // Reset so that isReadyStart reports false after the thread exits.
        ready = false;
        muxer = null;
        LogTools.d("sent混合器退出...isExit:" + (stopped ? "true" : "false"));

    }


    /**
     * mediaMuxer thread muxer data struct
     */
    public static class MuxerData {
        /**
         * Holds at most 10 released wrappers for reuse.
         */
        private static final Pools.SynchronizedPool<MuxerData> pool = new Pools.SynchronizedPool<>(10);
        int trackIndex;
        MediaCodec.BufferInfo bufferInfo;
        ByteBuffer buffer;


        public MuxerData() {
        }

        public MuxerData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfos) {
            set(trackIndex, byteBuf, bufferInfos);
        }

        public static MuxerData obtain() {
            MuxerData data = pool.acquire();
            if (data != null) {
                return data;
            }
            return new MuxerData();
        }

        /**
         * Reuses a pooled wrapper by overwriting its fields, or builds a new one when the pool is
         * empty.
         */
        public static MuxerData obtain(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfos) {
            MuxerData data = pool.acquire();
            if (data == null) {
                return new MuxerData(trackIndex, byteBuf, bufferInfos);
            } else {
                data.set(trackIndex, byteBuf, bufferInfos);
            }
            return data;
        }

        public void recycle() {
            pool.release(this);
        }

        /**
         * The BufferInfo values are copied into the wrapper's own BufferInfo, which is created on
         * first use, so the caller may reuse its own BufferInfo. The ByteBuffer is kept by
         * reference.
         */
        public void set(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfos) {
            this.trackIndex = trackIndex;
            this.buffer = byteBuf;
            if (bufferInfo == null) {
                bufferInfo = new MediaCodec.BufferInfo();
            }
            this.bufferInfo.set(bufferInfos.offset, bufferInfos.size, bufferInfos.presentationTimeUs, bufferInfos.flags);
        }
    }

    /**
     * @see #TRACK_VIDEO
     * @see #TRACK_AUDIO
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackIndex {
    }
}
