/*
 * Batches log messages into LogInfo records and hands them to a LogStrategy as one JSON array; the
 * strategy is a ServerLogStrategy unless the builder got another. Each log call fills a record
 * from the config, LogConsts, the optional CourseInfo and a stack trace element, then appends it
 * to a shared list. The list is committed when it reaches handlerConfig.queueSize, or when a
 * countdown of handlerConfig.queueTime seconds finishes. Queuing a record starts that countdown
 * when none is running. isStartTimer keeps later calls from starting a second countdown, and
 * release flushes what is queued and releases the strategy.
 */
package com.zalrerex.liblog.logger.decorator;

import android.os.CountDownTimer;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrerex.common.utils.HandlerUtils;
import com.zalrerex.liblog.CourseInfo;
import com.zalrerex.liblog.LogConfig;
import com.zalrerex.liblog.LogInfo;
import com.zalrerex.liblog.consts.LogConsts;
import com.zalrerex.liblog.interfaces.ICommitable;
import com.zalrerex.liblog.interfaces.ILifeStyle;
import com.zalrerex.liblog.logger.strategy.LogStrategy;
import com.zalrerex.liblog.logger.strategy.ServerLogStrategy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Format logs for server
 */
public class ServerFormatDecorator extends AbstactFormatDecorator implements ILifeStyle, ICommitable {
    private LogStrategy logStrategy;
    private LogConfig logConfig;
    /**
     * Present only while a countdown is pending; onFinish and stopTimer reset it to null.
     */
    private CountDownTimer countDownTimer;
    /**
     * A CopyOnWriteArrayList, so appends from several threads need no external lock.
     */
    private List<LogInfo> logList = new CopyOnWriteArrayList<>();

    /**
     * True from the moment a countdown is requested until it finishes or is stopped, including
     * while a start is still posted to the main thread.
     */
    private AtomicBoolean isStartTimer = new AtomicBoolean(false);

    public ServerFormatDecorator(Builder builder) {
        logConfig = builder.logConfig;
        logStrategy = builder.logStrategy;
    }

    @Override
    public void log(int priority, @Nullable CourseInfo courseInfo, @NonNull String message) {
        // A decorator built without a config drops every message.
        if (logConfig == null) return;
        LogInfo logInfo = new LogInfo();
        StackTraceElement stackTraceElement = getStackTraceElement();
        // A config channel of 0 counts as unset and falls back to LogConsts.CHANNEL, which is 102.
        logInfo.channel = logConfig.channel == 0 ? LogConsts.CHANNEL : logConfig.channel;
        logInfo.level = priority;
        logInfo.className = stackTraceElement.getClassName();
        logInfo.func = stackTraceElement.getMethodName();
        logInfo.line = stackTraceElement.getLineNumber();
        logInfo.content = message;
        // Seconds since the epoch, not milliseconds.
        logInfo.timestamp = System.currentTimeMillis() / 1000;
        logInfo.sdkVersion = LogConsts.VERSION;
        logInfo.appVersion = LogConsts.appVersion;
        logInfo.uuid = LogConsts.uuid;
        logInfo.appName = LogConsts.packageName;
        logInfo.userID = logConfig.user == null ? "" : logConfig.user.uid;
        // Course values come from courseInfo when given, else from the config's user, else empty
        // or 0; for example, a null courseInfo and a null user give cid "" and rid 0.
        logInfo.cid = String.valueOf(courseInfo == null ? (logConfig.user == null ? "" : logConfig.user.course_id) : courseInfo.courseid);
        logInfo.rid = courseInfo == null ? (logConfig.user == null ? 0 : logConfig.user.roomid) : courseInfo.roomid;
        logInfo.pid = courseInfo == null ? (logConfig.user == null ? 0 : logConfig.user.pid) : courseInfo.pid;
        logList.add(logInfo);

        // Reads handlerConfig, which must be non-null; with the default queueSize of 20, the 20th
        // queued record triggers an immediate commit.
        if (logList.size() >= logConfig.handlerConfig.queueSize) {
            commit();
        } else if (logList.size() > 0 && !isStartTimer.get()) {
            startTimer();
        }
    }

    private synchronized void startTimer() {
        // queueTime is in seconds, so the default 100 gives a 100000 ms countdown, and the tick
        // interval is set to the same length.
        final int time = logConfig.handlerConfig.queueTime * 1000;
        int countdownInterval = time;
        // CountDownTimer runs on the calling thread's Looper, so off the main thread it is started
        // from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The flag is set before posting, so log calls arriving in the meantime do not post a
            // second start.
            isStartTimer.set(true);
            HandlerUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    startTimer();
                }
            });
            return;
        }
        // Cancels any earlier countdown so only one runs at a time.
        if (countDownTimer != null) {
            stopTimer();
        }
        countDownTimer = new CountDownTimer(time, countdownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                commit();
                isStartTimer.set(false);
            }
        };
        isStartTimer.set(true);
        countDownTimer.start();
    }

    @Override
    public synchronized void commit() {
        // Stopping first means a size-triggered commit also drops the pending countdown; the next
        // log call starts a fresh one.
        stopTimer();
        if (logList.size() == 0) return;
        String rawText = null;
        Gson gson = new GsonBuilder().create();
        synchronized (logList) {
            rawText = gson.toJson(logList);
            logList.clear();
        }
        if (!TextUtils.isEmpty(rawText)) {
            // The whole batch goes out as one JSON array, with priority 0 and an empty tag.
            logStrategy.log(0, "", rawText);
        }
    }

    protected synchronized void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
        isStartTimer.set(false);
    }

    @NonNull
    public static ServerFormatDecorator.Builder newBuilder() {
        return new ServerFormatDecorator.Builder();
    }

    @Override
    public void release() {
        // Queued records are sent before the list is dropped.
        if (logList != null && logList.size() > 0) {
            commit();
        }
        stopTimer();
        logList = null;
        if (logStrategy != null && logStrategy instanceof ServerLogStrategy) {
            ((ServerLogStrategy) logStrategy).release();
        }
    }

    public static final class Builder {
        LogStrategy logStrategy;
        LogConfig logConfig;

        private Builder() {
        }

        @NonNull
        public ServerFormatDecorator.Builder logStrategy(@Nullable LogStrategy val) {
            logStrategy = val;
            return this;
        }

        public ServerFormatDecorator.Builder logConfig(@Nullable LogConfig logConfig) {
            this.logConfig = logConfig;
            return this;
        }

        @NonNull
        public ServerFormatDecorator build() {
            // Without an explicit strategy, a new ServerLogStrategy is used, which release later
            // releases.
            if (logStrategy == null) {
                logStrategy = new ServerLogStrategy();
            }
            return new ServerFormatDecorator(this);
        }
    }
}
