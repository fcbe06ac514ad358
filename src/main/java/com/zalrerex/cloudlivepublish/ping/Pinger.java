/*
 * Runs the system ping binary through FileCache.execCommand and parses its text output into a
 * PingResult. ping times the command and checks for a reply line for the first packet. parseOutput
 * then pulls the rtt summary, while parseHost and parseLossRate read the replying address and the
 * loss percentage. Any parse failure yields a result whose state marks timeout or error instead of
 * success.
 */
package com.zalrerex.cloudlivepublish.ping;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.cache.FileCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>Ping工具类</b>
 */
public final class Pinger {

    /**
     * ping次数
     */
    private int packetCount = 4;

    /**
     * 超时时间：单位秒
     */
    private int timeout = 10;

    public Pinger(int count, int timeout) {
        packetCount = count;
        this.timeout = 10;
    }

    /**
     * 解析输出的字符串
     */
    private PingResult parseOutput(String output) {
        if (TextUtils.isEmpty(output)) {
            return null;
        }
        PingResult result = null;
        try {
            //ping输出内容示例：
            //rtt min/avg/max/mdev = 6.879/12.374/23.450/6.830 ms, ipg/ewma 99.798/10.925 ms
            String statistics = output.substring(output.indexOf("min/avg/max/mdev") + 19).replace(" ms", "").replace("\n", "");
            // Cutting at the comma drops the ipg/ewma tail; the sample then splits into min 7, avg
            // 12, max 23 and mdev 7 after rounding.
            if (statistics.contains(",")) {
                statistics = statistics.substring(0, statistics.indexOf(","));
            }
            String[] timeStatistics = statistics.split("/");
            int min = Math.round(Float.valueOf(timeStatistics[0]));
            int avg = Math.round(Float.valueOf(timeStatistics[1]));
            int max = Math.round(Float.valueOf(timeStatistics[2]));
            int mdev = Math.round(Float.valueOf(timeStatistics[3]));
            float lossRate = parseLossRate(output);
            String host = parseHost(output);
            result = new PingResult();
            result.update(host, lossRate, min, avg, max, mdev);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 解析地址
     */
    private static String parseHost(String output) {
        if (output != null) {
            try {
                // Skips "from " to reach the address; the end is two characters before "icmp_seq",
                // which drops the ": " in "from <ip>: icmp_seq=1" and leaves just <ip>.
                String target = output.substring(output.indexOf("from") + 5);
                target = target.substring(0, target.indexOf("icmp_seq") - 2);
                return target;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 解析丢包率
     */
    private float parseLossRate(String output) {
        String value = parseLossField(output);
        if (value != null) {
            try {
                return Float.valueOf(value.replace("%", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // -1 signals that no loss figure could be read.
        return -1;
    }


    /**
     * 解析丢包率字段
     */
    private static String parseLossField(String output) {
        if (output != null) {
            try {
                String target = output.substring(output.indexOf("received,"));
                // "received," is 9 characters, so for "received, 0% packet loss" this keeps " 0%
                // ", which the caller turns into 0 after removing the percent sign, since
                // Float.valueOf ignores surrounding spaces.
                target = target.substring(9, target.indexOf("packet"));
                return target;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 执行ping命令
     */
    public final PingResult ping(String url) {
        long beginTime = SystemClock.uptimeMillis();
        String pingResult = FileCache.execCommand("/system/bin/ping -c " + packetCount + " -w " + timeout + " " + url);

        // Latency is the whole command's wall time, so it covers every packet and any wait up to
        // the deadline, not a single round trip.
        int latency = (int) (SystemClock.uptimeMillis() - beginTime);

        //使用正则表达式，判断ping通的信息中是否含有这条字符串
        //from <ip>: icmp_seq=1 ttl=48 time=5.08 ms
        Pattern p = Pattern.compile("(?<=from ).*(?=: icmp_seq=1 ttl=)");
        Matcher m = p.matcher(pingResult);

        PingResult result = null;
        if (m.find()) {
            //有这个字符串
            result = parseOutput(pingResult);
        }
        //没有这个字符串，说明ping不通
        if (result == null) {
            result = new PingResult();
            // Empty output is read as a timeout, and any other unparseable output as an error.
            if (pingResult.length() == 0) {
                result.setState(PingResult.STATE_TIMEOUT);
            } else {
                result.setState(PingResult.STATE_ERROR);
            }
        }

        result.setLatency(latency);
        return result;
    }
}
