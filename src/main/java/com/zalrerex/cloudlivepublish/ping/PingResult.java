/*
 * Holds the outcome of one ping run: the host, loss rate, the min, avg and max round-trip times
 * rounded to milliseconds, the wall time the command took, and a state code. Pinger fills it
 * through update, or through setState and setLatency, and isSuccess is true only for state 0; the
 * initial -1 counts as neither success, timeout nor error.
 */
package com.zalrerex.cloudlivepublish.ping;

import android.text.TextUtils;

/**
 * <b>Ping结果</b>
 */

public final class PingResult {
    /**
     * 失败标记
     */
    final static int STATE_ERROR = 2;
    /**
     * 成功标记
     */
    final static int STATE_SUCCESS = 0;

    /**
     * 超时标记
     */
    final static int STATE_TIMEOUT = 1;
    /**
     * 平均延迟
     */
    private int avg;
    /**
     * ping命令耗时
     */
    private int latency;
    /**
     * 丢包率
     */
    private float lossRate;
    /**
     * 最大延迟
     */
    private int max;
    /**
     * 最小延迟
     */
    private int min;
    /**
     * 默认值为-1
     */
    private int state = -1;
    /**
     * ping地址
     */
    private String host;

    public final String getHost() {
        return host;
    }

    /**
     * Pinger sets STATE_TIMEOUT when the command printed nothing and STATE_ERROR when it printed
     * something it could not parse.
     */
    public final void setState(int stateValue) {
        state = stateValue;
    }

    /**
     * 更新结果数据
     *
     * @param url      ping地址
     * @param loss     丢包率
     * @param min      最小值
     * @param avg      平均值
     * @param max      最大值
     * @param mdev     平均偏差
     */
    public final void update(String url, float loss, int min, int avg, int max, int mdev) {
        host = url;
        this.min = min;
        this.avg = avg;
        this.max = max;
        lossRate = loss;
        // Success depends only on a host having been parsed from the output; the timing values are
        // stored either way.
        if (!TextUtils.isEmpty(url)) {
            state = STATE_SUCCESS;
        } else {
            state = STATE_ERROR;
        }
    }

    public final int getMin() {
        return min;
    }

    public final void setLatency(int latencyValue) {
        latency = latencyValue;
    }


    public final int getAvg() {
        return avg;
    }

    public final int getMax() {
        return max;
    }

    public final float getLossRate() {
        return lossRate;
    }

    public final int getLatency() {
        return latency;
    }


    public final boolean isSuccess() {
        return state == STATE_SUCCESS;
    }
}
