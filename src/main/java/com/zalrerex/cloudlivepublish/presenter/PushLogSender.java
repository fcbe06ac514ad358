package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.MediaConfig;
import com.zalrerex.cloudlivepublish.ping.PingResult;
import com.zalrerex.cloudlivepublish.ping.Pinger;
import com.zalrerex.liblog.ZalreRexLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Push logs to the log server: the push about to be tried, and pings of the push host, once or
 * every few seconds while the stream is open.
 */
public class PushLogSender {
    private static PushLogSender instance;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> pingTask;

    public static synchronized PushLogSender getInstance() {
        if (instance == null) {
            instance = new PushLogSender();
        }
        return instance;
    }

    /**
     * The push mode, URL, host and NGB IP of the current line.
     */
    public void sendPushLog() {
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        if (mediaConfig != null) {
            ZalreRexLogger.i("push mode:%s,url:%s,host:%s,ip:%s", mediaConfig.getPushMode(), mediaConfig.getLastRtmpPushUrl(),
                    mediaConfig.getCurrentPushHost(), mediaConfig.getCurrentNgbIP());
        }
    }

    public synchronized void startSendPushPingLog(int intervalSeconds) {
        stopSendPushPingLog();
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        pingTask = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                pingAndSendPushLod(false);
            }
        }, 0, intervalSeconds, TimeUnit.SECONDS);
    }

    public synchronized void stopSendPushPingLog() {
        if (pingTask != null) {
            pingTask.cancel(true);
            pingTask = null;
        }
    }

    /**
     * Pings the push host and logs its delay and loss; a log taken after a failed push is an
     * error.
     */
    public void pingAndSendPushLod(boolean afterFailure) {
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        String host = mediaConfig == null ? null : mediaConfig.getCurrentPushHost();
        if (host == null) {
            return;
        }
        PingResult result = new Pinger(4, 10).ping(host);
        String line = result == null ? "push ping " + host + " failed"
                : String.format("push ping %s avg:%dms loss:%s", host, result.getAvg(), result.getLossRate());
        if (afterFailure) {
            ZalreRexLogger.e(line);
        } else {
            ZalreRexLogger.i(line);
        }
    }
}
