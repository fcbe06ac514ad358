/*
 * RESClient subclass that assembles the publishing pipeline. prepare() applies the config to
 * coreParameters and, under lock, creates the video client, audio client, RTMP sender and
 * StreamDataCollector. startStreaming() and stopStreaming() run them, with optional local
 * recording through MediaMuxerCore. Filters given before prepare() are cached in fields and
 * applied once the video client is ready.
 */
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
    /**
     * Cached so that a filter set before prepare(), when no videoClient exists yet, is still
     * applied to the video client that prepare() creates.
     */
    private BaseHardVideoFilter hardVideoFilter = null;
    private BaseSoftVideoFilter softVideoFilter = null;
    /**
     * 本地录制地址
     */
    private String muxerPath = null;

    public final float getZoom() {
        // Only valid after prepare(), which assigns a PublishVideoClient to videoClient.
        return ((PublishVideoClient) videoClient).getZoom();
    }


    public final void updateRtmpAddress(String rtmpAddress) {
        // Takes effect on the next startStreaming(), which passes coreParameters.rtmpAddr to
        // rtmpSender.start(). prepare() overwrites it from the config.
        coreParameters.rtmpAddr = rtmpAddress;
    }

    public final void sendFlexMessage(String key, String value) {
        synchronized (lock) {
            if (rtmpSender != null) {
                // Skipped until prepare() has succeeded and set rtmpSender. Uptime is cast to int,
                // so it wraps after 2^31 ms, about 24.8 days.
                rtmpSender.sendFlexFun(key, value, (int) SystemClock.uptimeMillis());
            }
        }
    }

    public final Camera getCamera() {
        // Null until prepare() creates a video client.
        if (videoClient != null) {
            return ((PublishVideoClient) videoClient).getCamera();
        }
        return null;
    }

    /**
     * Read at each startStreaming(). Recording starts only if this path is non-empty and
     * PublishConfig.isMediaMuxer is set.
     */
    public final void setMuxerPath(String muxerPath) {
        this.muxerPath = muxerPath;
    }

    @Override
    public final boolean prepare(RESConfig resConfig) {
        boolean ret = false;
        synchronized (lock) {
            applyConfig(resConfig);
            coreParameters.filterMode = resConfig.getFilterMode();
            coreParameters.rtmpAddr = resConfig.getRtmpAddr();
            coreParameters.printDetailMsg = resConfig.isPrintDetailMsg();
            coreParameters.senderQueueLength = 100;
            // Each prepare() creates new video and audio clients over the same coreParameters,
            // replacing any earlier ones.
            videoClient = new PublishVideoClient(coreParameters);
            audioClient = new RESAudioClient(coreParameters);
            // Video is prepared before audio. If either fails, the method returns false without
            // creating rtmpSender or dataCollecter, so startStreaming() must not follow a failed
            // prepare.
            if (!videoClient.prepare(resConfig)) {
                LogTools.d("!!!!!videoClient.prepare()failed");
                LogTools.d(coreParameters.toString());
            } else if (!audioClient.prepare(resConfig)) {
                LogTools.d("!!!!!audioClient.prepare()failed");
                LogTools.d(coreParameters.toString());
            } else {
                // Cached filters are applied only after both clients have prepared. After a failed
                // prepare they stay cached for the next attempt.
                if (hardVideoFilter != null) {
                    videoClient.setHardVideoFilter(hardVideoFilter);
                }
                if (softVideoFilter != null) {
                    videoClient.setSoftVideoFilter(softVideoFilter);
                }
                rtmpSender = new RESRtmpSender();
                rtmpSender.prepare(coreParameters);
                dataCollecter = new StreamDataCollector(this);
                // coreParameters.done is set only when every step succeeded.
                coreParameters.done = true;
                LogTools.d("===INFO===coreParametersReady:");
                LogTools.d(coreParameters.toString());
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public final void setHardVideoFilter(BaseHardVideoFilter baseHardVideoFilter) {
        // The field is updated even before prepare(), and the filter is forwarded at once when a
        // video client exists.
        hardVideoFilter = baseHardVideoFilter;
        if (videoClient != null) {
            videoClient.setHardVideoFilter(baseHardVideoFilter);
        }
    }

    @Override
    public final void setSoftVideoFilter(BaseSoftVideoFilter baseSoftVideoFilter) {
        softVideoFilter = baseSoftVideoFilter;
        if (videoClient != null) {
            videoClient.setSoftVideoFilter(baseSoftVideoFilter);
        }
    }

    @Override
    public final void startStreaming() {
        synchronized (lock) {
            //如果设置了本地存储，开启录制
            if (!TextUtils.isEmpty(muxerPath) && PublishConfig.isMediaMuxer) {
                File dir = new File(muxerPath).getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                MediaMuxerCore.startMuxer(muxerPath);
            }

            // The sender starts before the video and audio clients that are handed dataCollecter.
            rtmpSender.start(coreParameters.rtmpAddr);
            videoClient.startStreaming(dataCollecter);
            audioClient.start(dataCollecter);
            LogTools.d("RESClient,startStreaming()");
        }
    }

    @Override
    public final void stopStreaming() {
        synchronized (lock) {
            // Stops in the order video, audio, sender, then muxer, and the muxer is stopped even
            // if recording never started. videoClient, audioClient and rtmpSender are used without
            // null checks, so this needs a successful prepare(). LivePublisher's retry paths catch
            // any exception it throws.
            videoClient.stopStreaming();
            audioClient.stop();
            rtmpSender.stop(true);
            MediaMuxerCore.stopMuxer();
            LogTools.d("RESClient,stopStreaming()");
        }
    }
}
