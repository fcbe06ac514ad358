/*
 * A single worker thread owns the RTMP connection. start replaces any earlier worker; the new one
 * opens the address, reports the result, then drains the queue that feed fills until stop clears
 * running or interrupts it. The worker stores the close status, and stop reads it for the close
 * report. prepare must run first, since start and feed use the queue it builds.
 */
package com.zalrerex.livestreaming.rtmp;

import com.zalrerex.livestreaming.client.CallbackDelivery;
import com.zalrerex.livestreaming.core.RESFrameRateMeter;
import com.zalrerex.livestreaming.core.listener.RESConnectionListener;
import com.zalrerex.livestreaming.model.RESCoreParameters;
import com.zalrerex.livestreaming.tools.LogTools;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Sends FLV tags to the RTMP server on its own thread. The queue holds senderQueueLength tags; when
 * it is full a droppable tag is dropped. Open, write-error and close results reach the connection
 * listener on the UI thread.
 */
public class RESRtmpSender {
    private RESCoreParameters params;
    private LinkedBlockingDeque<RESFlvData> queue;
    private final RESFrameRateMeter sendFrameRateMeter = new RESFrameRateMeter();
    private volatile RESConnectionListener connectionListener;
    private Thread worker;
    private volatile boolean running;

    public void prepare(RESCoreParameters params) {
        this.params = params;
        // LinkedBlockingDeque rejects a capacity below 1, so a queue length of 0 or less becomes
        // 1.
        queue = new LinkedBlockingDeque<>(Math.max(1, params.senderQueueLength));
    }

    public void setConnectionListener(RESConnectionListener listener) {
        connectionListener = listener;
    }

    public synchronized void start(final String rtmpAddr) {
        // Ends any running worker without a close report, so only one connection exists; tags left
        // from it are cleared next.
        stop(false);
        queue.clear();
        // Set before the thread starts so feed accepts tags at once.
        running = true;
        worker = new Thread("RESRtmpSender") {
            @Override
            public void run() {
                send(rtmpAddr);
            }
        };
        worker.start();
    }

    /**
     * Ends the sending thread and closes the connection; the close result is reported when asked
     * and a connection was open.
     */
    public void stop(boolean reportClose) {
        Thread thread;
        synchronized (this) {
            // Taken under the lock start holds, so a concurrent start sees either the old worker
            // or the new one.
            thread = worker;
            worker = null;
            running = false;
        }
        if (thread != null) {
            // The interrupt wakes the worker's poll at once; join then waits at most 3 s for it to
            // close the connection.
            thread.interrupt();
            try {
                thread.join(3000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag that join consumed.
                Thread.currentThread().interrupt();
            }
            if (reportClose && opened) {
                final int result = closeResult;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        RESConnectionListener l = connectionListener;
                        if (l != null) {
                            l.onCloseConnectionResult(result);
                        }
                    }
                });
            }
        }
    }

    /**
     * Written by the worker thread and read by stop on another thread, hence volatile.
     */
    private volatile int closeResult;
    private volatile boolean opened;

    private void send(String rtmpAddr) {
        final long handle = RtmpClient.open(rtmpAddr, true);
        opened = handle != 0;
        // A zero handle reports 1 (failure); any other handle reports 0 (success).
        final int openResult = handle == 0 ? 1 : 0;
        LogTools.d("rtmp open " + rtmpAddr + " result " + openResult);
        deliver(new Runnable() {
            @Override
            public void run() {
                RESConnectionListener l = connectionListener;
                if (l != null) {
                    l.onOpenConnectionResult(openResult);
                }
            }
        });
        if (handle == 0) {
            return;
        }
        int writeErrors = 0;
        while (running) {
            RESFlvData data;
            try {
                // The timeout bounds how long a cleared running flag can go unnoticed.
                data = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (data == null) {
                continue;
            }
            if (RtmpClient.write(handle, data.byteBuffer, data.size, data.flvTagType, data.dts) < 0) {
                // Counts failures in a row: three failed writes report 1, 2, 3, and one success
                // resets the count to 0.
                final int errors = ++writeErrors;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        RESConnectionListener l = connectionListener;
                        if (l != null) {
                            l.onWriteError(errors);
                        }
                    }
                });
            } else {
                writeErrors = 0;
                if (data.flvTagType == RESFlvData.FLV_RTMP_PACKET_TYPE_VIDEO) {
                    sendFrameRateMeter.count();
                }
            }
        }
        // Stored after the loop so stop can report it.
        closeResult = RtmpClient.close(handle);
    }

    public void feed(RESFlvData flvData, int type) {
        if (!running) {
            return;
        }
        // When the queue is full, a droppable tag is lost; any other tag replaces the newest
        // queued tag, which pollLast removes.
        if (!queue.offer(flvData) && !flvData.droppable) {
            queue.pollLast();
            queue.offer(flvData);
        }
    }

    /**
     * An @setDataFrame-style message sent in the stream; the stand-in keeps it as a script tag.
     */
    public void sendFlexFun(String key, String value, int timestamp) {
        RESFlvData data = new RESFlvData();
        // Encoded with the platform's default charset.
        data.byteBuffer = (key + "=" + value).getBytes();
        data.size = data.byteBuffer.length;
        data.dts = timestamp;
        // 18 is FLV's script-data tag type, beside 8 and 9; droppable stays false.
        data.flvTagType = 18;
        feed(data, 18);
    }

    public float getSendFrameRate() {
        // Measures only video tags that were written successfully.
        return sendFrameRateMeter.getFps();
    }

    public void destroy() {
        stop(false);
    }

    private static void deliver(Runnable runnable) {
        CallbackDelivery.getInstance().post(runnable);
    }
}
