/*
 * Periodically pings the current push host from DataRepository's media config and reports the
 * average delay with a windowed packet-loss rate to one listener. startDetection cancels any
 * earlier run and schedules the ping on a lazily created single-thread executor, with a fixed
 * delay between runs. Each result is posted to the main looper, and the running totals are updated
 * there. The totals are also reset on the worker thread when a run throws, and by cancle. cancle
 * stops the task, drops pending posts and clears the stats, but keeps the executor for the next
 * start.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.interfaces.OnDelayAndPacketLossListener;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.MediaConfig;
import com.zalrerex.cloudlivepublish.model.bean.PingBean;
import com.zalrerex.cloudlivepublish.ping.PingResult;
import com.zalrerex.cloudlivepublish.ping.Pinger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NetWorkDetectionManager {
    private ScheduledExecutorService scheduler;
    private ScheduledFuture detectionTask;
    private static NetWorkDetectionManager instance;
    OnDelayAndPacketLossListener listener;
    /**
     * This counts the samples in the current window and runs from 0 to 9 before the window closes.
     */
    int sampleCount = 0;
    Handler handler = new Handler(Looper.getMainLooper());
    float lossRateSum;
    /**
     * This holds the last published window average between windows. Because it starts at 0, the
     * first nine reports after a start or reset show 0 loss.
     */
    float packetLossRate;
    private static Object lock = new Object();
    private NetWorkDetectionManager() {

    }

    final void resetStats() {
        lossRateSum = 0f;
        packetLossRate = 0f;
        sampleCount = 0;
    }

    public static NetWorkDetectionManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new NetWorkDetectionManager();
                }
            }
        }
        return instance;
    }

    public void cancle() {
        if (detectionTask != null) {
            // Passing true interrupts a ping that is still in progress.
            detectionTask.cancel(true);
            detectionTask = null;
        }
        if (handler != null) {
            // This drops results that were posted but not yet handled on the main thread.
            handler.removeCallbacksAndMessages(null);
        }
        resetStats();
    }

    public void setPingListener(OnDelayAndPacketLossListener listener) {
        this.listener = listener;
    }

    public void startDetection() {
        // The default pause between the end of one ping and the start of the next is 2 seconds.
        startDetection(2);
    }

    public void startDetection(long time) {
        cancle();
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // With a fixed delay, the next run starts time seconds after the previous ping finishes,
        // so slow pings never overlap. The first run starts immediately.
        detectionTask = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaConfig mediaConfig = DataRepository.getMediaConfig();
                    if (mediaConfig != null) {
                        String url = mediaConfig.getCurrentPushHost();
                        if (!TextUtils.isEmpty(url)) {
                            Pinger pinger = new Pinger(1, 10);
                            final PingResult pingResult = pinger.ping(url);
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Results that arrive while no listener is set are not
                                        // counted toward the window.
                                        if (listener == null || pingResult == null) {
                                            return;
                                        }
                                        lossRateSum += pingResult.getLossRate();
                                        sampleCount++;
                                        // The window closes after ten samples. For example, ten
                                        // loss rates of 0.1 each sum to 1.0, giving 0.1, and that
                                        // value keeps being reported while the next ten samples
                                        // build up. Any average above 1 is then capped at 1.
                                        if (sampleCount >= 10) {
                                            packetLossRate = lossRateSum / 10f;
                                            sampleCount = 0;
                                            lossRateSum = 0;
                                        }
                                        if (packetLossRate > 1) {
                                            packetLossRate = 1;
                                        }
                                        // The delay is this sample's own average, while the loss
                                        // rate is the last completed window's value.
                                        listener.onDelayAndPacketLoss(new PingBean(pingResult.getAvg(), packetLossRate));
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // This runs on the worker thread and discards the partly filled window after a
                    // failed run.
                    resetStats();
                    e.printStackTrace();
                }
            }
        }, 0, time, TimeUnit.SECONDS);
    }
}
