package com.zalrerex.livepublish.publisher;

import android.hardware.Camera;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalrerex.livepublish.config.PublishConfig;
import com.zalrerex.livestreaming.client.RESAudioClient;
import com.zalrerex.livestreaming.client.RESClient;
import com.zalrerex.livestreaming.core.MediaMuxerCore;
import com.zalrerex.livestreaming.filter.hardvideofilter.BaseHardVideoFilter;
import com.zalrerex.livestreaming.filter.softvideofilter.BaseSoftVideoFilter;
import com.zalrerex.livestreaming.model.RESConfig;
import com.zalrerex.livestreaming.rtmp.RESRtmpSender;
import com.zalrerex.livestreaming.tools.LogTools;

import java.io.File;

/**
 * 推流客户端
 */
public final class PublishRtmpClient extends RESClient {
    private BaseHardVideoFilter hardVideoFilter = null;
    private BaseSoftVideoFilter softVideoFilter = null;
    /**
     * 本地录制地址
     */
    private String muxerPath = null;

    public final float getZoom() {
        // Only valid after prepare(), which assigns a PublishVideoClient to a.
        return ((PublishVideoClient) a).getZoom();
    }


    public final void updateRtmpAddress(String rtmpAddress) {
        // Takes effect on the next startStreaming(), which passes d.rtmpAddr to e.start().
        // prepare() overwrites it from the config.
        d.rtmpAddr = rtmpAddress;
    }

    public final void sendFlexMessage(String key, String value) {
        synchronized (c) {
            if (e != null) {
                // Skipped until prepare() has succeeded and set e. Uptime is cast to int, so it
                // wraps after 2^31 ms, about 24.8 days.
                e.sendFlexFun(key, value, (int) SystemClock.uptimeMillis());
            }
        }
    }

    public final Camera getCamera() {
        if (a != null) {
            return ((PublishVideoClient) a).getCamera();
        }
        return null;
    }

    public final void setMuxerPath(String muxerPath) {
        // Read only by startStreaming(), so set it before starting.
        this.muxerPath = muxerPath;
    }

    @Override
    public final boolean prepare(RESConfig resConfig) {
        boolean ret = false;
        synchronized (c) {
            a(resConfig);
            d.filterMode = resConfig.getFilterMode();
            d.rtmpAddr = resConfig.getRtmpAddr();
            d.printDetailMsg = resConfig.isPrintDetailMsg();
            d.senderQueueLength = 100;
            a = new PublishVideoClient(d);
            b = new RESAudioClient(d);
            // Video is prepared before audio. If either fails, the method returns false without
            // creating e or f, so startStreaming() must not follow a failed prepare.
            if (!a.prepare(resConfig)) {
                LogTools.d("!!!!!videoClient.prepare()failed");
                LogTools.d(d.toString());
            } else if (!b.prepare(resConfig)) {
                LogTools.d("!!!!!audioClient.prepare()failed");
                LogTools.d(d.toString());
            } else {
                // Filters set before prepare() were stored and are applied here, once the video
                // client exists.
                if (hardVideoFilter != null) {
                    a.setHardVideoFilter(hardVideoFilter);
                }
                if (softVideoFilter != null) {
                    a.setSoftVideoFilter(softVideoFilter);
                }
                e = new RESRtmpSender();
                e.prepare(d);
                f = new StreamDataCollector(this);
                // d.done is set only when every step succeeded.
                d.done = true;
                LogTools.d("===INFO===coreParametersReady:");
                LogTools.d(d.toString());
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public final void setHardVideoFilter(BaseHardVideoFilter baseHardVideoFilter) {
        // Kept so that a filter set before prepare() is still applied when prepare() creates the
        // video client.
        hardVideoFilter = baseHardVideoFilter;
        if (a != null) {
            a.setHardVideoFilter(baseHardVideoFilter);
        }
    }

    @Override
    public final void setSoftVideoFilter(BaseSoftVideoFilter baseSoftVideoFilter) {
        softVideoFilter = baseSoftVideoFilter;
        if (a != null) {
            a.setSoftVideoFilter(baseSoftVideoFilter);
        }
    }

    @Override
    public final void startStreaming() {
        synchronized (c) {
            //如果设置了本地存储，开启录制
            if (!TextUtils.isEmpty(muxerPath) && PublishConfig.isMediaMuxer) {
                File dir = new File(muxerPath).getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                MediaMuxerCore.startMuxer(muxerPath);
            }

            // The sender starts before the video and audio clients that are handed f.
            e.start(d.rtmpAddr);
            a.startStreaming(f);
            b.start(f);
            LogTools.d("RESClient,startStreaming()");
        }
    }

    @Override
    public final void stopStreaming() {
        synchronized (c) {
            // Stops in reverse order: capture clients first, then the sender, then the muxer. The
            // muxer is stopped even when recording never started.
            a.stopStreaming();
            b.stop();
            e.stop(true);
            MediaMuxerCore.stopMuxer();
            LogTools.d("RESClient,stopStreaming()");
        }
    }
}
