/*
 * Facade for live RTMP publishing. Setters fill a PublishConfig. prepare() hands that config to a
 * PublishRtmpClient, attaches a PublisherConnectionListener, builds the CameraPreviewHelper for
 * the preview view and installs a GainAudioFilter. startPublish() and stopPublish() then drive
 * streaming. The package-visible fields (publishing, reconnecting, reconnectCount,
 * reconnectSucceeded, autoReconnect, previewReady, streamListener) are shared with
 * PreviewSurfaceListener, PublisherConnectionListener and ReconnectTask, which read and update
 * them. Config setters, setPreviewView and setFlipPreview must come before prepare(), and
 * release() ends the object's use.
 */
package com.zalrerex.livepublish.publisher;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.view.TextureView;

import com.zalrerex.livepublish.audio.GainAudioFilter;
import com.zalrerex.livepublish.camera.CameraPreviewHelper;
import com.zalrerex.livepublish.config.PublishConfig;
import com.zalrerex.livepublish.event.PublishStreamListener;
import com.zalrerex.livepublish.hardfilter.ColorHardVideoFilter;
import com.zalrerex.livepublish.hardfilter.DefaultHardVideoFilter;
import com.zalrerex.livepublish.hardfilter.LevelHardVideoFilter;
import com.zalrerex.livepublish.softfilter.DefaultSoftVideoFilter;
import com.zalrerex.livepublish.view.AspectTextureView;
import com.zalrerex.livestreaming.core.MediaMuxerCore;
import com.zalrerex.livestreaming.filter.hardvideofilter.BaseHardVideoFilter;
import com.zalrerex.livestreaming.filter.hardvideofilter.HardVideoGroupFilter;
import com.zalrerex.livestreaming.filter.softaudiofilter.BaseSoftAudioFilter;
import com.zalrerex.livestreaming.filter.softvideofilter.BaseSoftVideoFilter;
import com.zalrerex.livestreaming.model.Size;
import com.zalrerex.livestreaming.model.VideoConfig;
import com.zalrerex.livestreaming.tools.LogTools;

import java.util.LinkedList;

/**
 * 封装推流camera、音频，软硬编切换，启动停止等功能
 */
public final class LivePublisher {
    /**
     * 推流
     */
    protected PublishRtmpClient client;

    /**
     * Built once in the constructor. Most setters only write here, so they take effect when
     * prepare() passes it to the client.
     */
    private PublishConfig config;
    private Context context;
    /**
     * 是否自动重连
     */
    boolean autoReconnect = true;
    /**
     * Receives stream state callbacks. Every call site checks it for null, so leaving it unset is
     * allowed.
     */
    PublishStreamListener streamListener;
    /**
     * 重连次数
     */
    int reconnectCount = 0;
    /**
     * 最大重连次数，默认2次
     */
    private int maxReconnectCount = 2;
    /**
     * 每次重连毫秒
     */
    int reconnectIntervalMs = 2000;

    /**
     * Set by startPublish() and cleared by stopPublish(). onWriteError only reconnects while it is
     * true, and release() stops streaming only if it is set.
     */
    protected boolean publishing;
    /**
     * True from the first retry of a run until an open succeeds or stopPublish() runs. While set,
     * close results are not reported and write errors do not start another retry.
     */
    boolean reconnecting = false;
    /**
     * 本次推流是否成功开启过
     */
    boolean reconnectSucceeded = false;

    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so the
     * publisher must be created on a thread that has one. ReconnectTask runs on it.
     */
    protected Handler handler = new Handler();
    /**
     * 相机预览辅助工具
     */
    private CameraPreviewHelper cameraHelper;

    private TextureView previewView;
    /**
     * Read only in prepare(), when the CameraPreviewHelper is built, so a change after prepare()
     * has no effect.
     */
    private boolean flipPreview = true;

    /**
     * 是否预览就绪
     */
    boolean previewReady = false;
    /**
     * The preferred hard filter, set by setPreferredHardFilter or created in enableFilter and
     * compared with the active filter in isFilterEnabled. setHardVideoFilter does not change it.
     */
    private BaseHardVideoFilter hardVideoFilter;
    private BaseSoftVideoFilter softVideoFilter;
    /**
     * Holds the active filter captured by enableFilter or setGroupFilterEnabled before they
     * replace it; restoreFilter reinstalls it, and null means no filter.
     */
    private BaseHardVideoFilter savedHardFilter = null;
    private BaseSoftVideoFilter savedSoftFilter = null;

    public LivePublisher(Context context) {
        this.context = context;
        client = new PublishRtmpClient();
        config = PublishConfig.obtain();
        config.setRenderingMode(2);
    }

    /**
     * Stops the current stream, then either reports a final failure and returns false or restarts
     * streaming and returns true. With autoReconnect off it reports onStreamWritFail. Otherwise
     * the retry limit applies, and since && binds before ||, PublishConfig.isMediaMuxer alone also
     * ends retries. With maxReconnectCount 2, calls at reconnectCount 0 and 1 restart and raise it
     * to 1 and then 2, and the next call fails. A negative limit never fails on count. The failure
     * is reported as onStreamReconnectFail if reconnectSucceeded is set, else as onStreamOpenFail.
     */
    final boolean tryReconnect() {
        boolean result = false;
        try {
            // Stop errors are swallowed so that a failing stop does not prevent the decision
            // below.
            client.stopStreaming();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!autoReconnect) {
            if (null != streamListener) {
                streamListener.onStreamWritFail();
            }
        } else {
            LogTools.e(String.format("reconnectCount:%d,maxReconnectCount:%d", reconnectCount, maxReconnectCount));
            if (maxReconnectCount >= 0 && reconnectCount >= maxReconnectCount || PublishConfig.isMediaMuxer) {
                if (reconnectSucceeded) {
                    if (null != streamListener)
                        streamListener.onStreamReconnectFail();
                } else {
                    if (null != streamListener) {
                        streamListener.onStreamOpenFail();
                    }
                }
                // Cleared so that a later run reports open events again rather than reconnect
                // events.
                reconnectSucceeded = false;
            } else {
                // onStreamReconnecting is sent only for the first retry of a run, because
                // reconnecting stays true across retries.
                if (!reconnecting && null != streamListener) {
                    streamListener.onStreamReconnecting();
                }
                reconnecting = true;
                try {
                    client.startStreaming();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counted even if startStreaming threw. The count returns to 0 only after a
                // successful open or stopPublish().
                ++reconnectCount;
                result = true;
            }
        }
        return result;
    }

    /**
     * 获取摄像头朝向
     *
     * @return 摄像头朝向
     */
    public final int getOrientation() {
        return config.getOrientation();
    }

    /**
     * 变倍，放大
     *
     * @param percent 放大百分比
     */
    public final void setZoom(float percent) {
        client.setZoomByPercent(percent);
    }

    /**
     * 设置摄像头方向
     *
     * @param orientation 摄像头方向
     */
    public final void setOrientation(int orientation) {
        // Reads the sensor orientation of both cameras. If the lookup throws, both stay 0 and the
        // non-90 values are chosen.
        int frontCameraOrientation = 0, backCameraOrientation = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
            backCameraOrientation = cameraInfo.orientation;
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo);
            frontCameraOrientation = cameraInfo.orientation;
        } catch (Exception e) {
            LogTools.e(e.getMessage());
        }

        config.setOrientation(orientation);
        // Each camera's mode depends only on whether its sensor reports 90, and the front mode
        // always has 1 OR-ed in. For example, portrait with a front sensor at 270 gives 32 | 1 =
        // 33, and a back sensor at 90 gives 32.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            config.setFrontCameraDirectionMode(
                    (frontCameraOrientation == 90 ? 128
                            : 32)
                            | 1
            );
            config.setBackCameraDirectionMode(backCameraOrientation == 90 ? 32
                    : 128);
        } else {
            config.setBackCameraDirectionMode(backCameraOrientation == 90 ? 16
                    : 64);
            config.setFrontCameraDirectionMode(
                    (frontCameraOrientation == 90 ? 64
                            : 16)
                            | 1
            );
        }
    }

    /**
     * 设置FLV的视频宽和高
     */
    public final void setVideoSize(int width, int height) {
        // Stored in config only, so it applies at the next prepare().
        config.setTargetVideoSize(new Size(width, height));
    }

    public final void setPreviewView(TextureView previewView) {
        this.previewView = previewView;
        // The listener starts and stops the client preview as the surface comes and goes. Setting
        // the view before prepare() also lets prepare() size an AspectTextureView and build the
        // camera helper for it.
        if (this.previewView != null) {
            this.previewView.setSurfaceTextureListener(new PreviewSurfaceListener(this));
        }
    }

    /**
     * 设置推流连接监听
     *
     * @param streamStateListener 推流监听
     */
    public final void setStreamListener(PublishStreamListener streamStateListener) {
        streamListener = streamStateListener;
    }

    /**
     * 设置硬编模式滤镜
     *
     * @param hardVideoFilter 硬编滤镜
     */
    public final void setHardVideoFilter(BaseHardVideoFilter hardVideoFilter) {
        // Goes straight to the client and leaves the hardVideoFilter field alone.
        // isFilterEnabled() therefore counts this filter as enabled only if it equals that field.
        client.setHardVideoFilter(hardVideoFilter);
    }

    public final void setRtmpAddr(String rtmpAddr) {
        // Written to both config and client, so the address is used whether or not prepare() has
        // run.
        config.setRtmpAddr(rtmpAddr);
        client.updateRtmpAddress(rtmpAddr);
    }

    /**
     * 发送flex消息
     *
     * @param msgKey     key值
     * @param msgContent 具体内容
     */
    public final void sendFlexMessage(String msgKey, String msgContent) {
        client.sendFlexMessage(msgKey, msgContent);
    }

    public final void setFlipPreview(boolean flipPreview) {
        this.flipPreview = flipPreview;
    }

    /**
     * 重设视频配置
     *
     * @param videoConfig 参数配置
     * @return 是否成功
     */
    public final boolean setVideoConfig(VideoConfig videoConfig) {
        return client.resetVideoConfig(videoConfig);
    }

    /**
     * 获取硬编滤镜
     *
     * @return 硬编滤镜
     */
    public final BaseHardVideoFilter getHardVideoFilter() {
        // Returns the preferred filter field, not the filter the client is currently using.
        return hardVideoFilter;
    }

    /**
     * 设置默认启动的摄像头
     *
     * @param camera 默认启动的摄像头
     */
    public final void setDefaultCamera(int camera) {
        config.setDefaultCamera(camera);
    }

    public final void setPreferredHardFilter(BaseHardVideoFilter hardVideoFilter) {
        this.hardVideoFilter = hardVideoFilter;
    }

    /**
     * 同时本地录制
     *
     * @param filePath 文件本地路径
     */
    public final void setMuxerPath(String filePath) {
        client.setMuxerPath(filePath);
    }

    /**
     * 设置麦克风静音
     *
     * @param muted 是否静音
     */
    public final void setMuted(boolean muted) {
        // The audio filter is acquired and then released in every case. Muting acts only on a
        // GainAudioFilter, which prepare() installs.
        BaseSoftAudioFilter filter = client.acquireSoftAudioFilter();
        if (filter != null && filter instanceof GainAudioFilter) {
            ((GainAudioFilter) filter).setMuted(muted);
        }
        client.releaseSoftAudioFilter();
    }

    /**
     * 设置视频码率
     *
     * @param bitRate 码率，单位是千（kb）
     */
    public final void setBitrate(int bitRate) {
        // Stored in config in kilobits and handed to the client by prepare().
        config.setKBitRate(bitRate);
    }

    /**
     * 是否开启滤镜组
     *
     * @param isEnable 是否开启滤镜组
     */
    public final void setGroupFilterEnabled(boolean isEnable) {
        // Only filter mode 1 is handled; any other mode, or a null client, makes this a no-op.
        int filterMode = config.getFilterMode();
        //目前仅支持硬编滤镜组
        if (client != null && filterMode == 1) {
            BaseHardVideoFilter hardVideoFilter = null;
            // Enabling builds a group of LevelHardVideoFilter(1.f) followed by
            // ColorHardVideoFilter. Disabling leaves hardVideoFilter null, so the client gets no
            // hard filter.
            if (isEnable) {
                LinkedList<BaseHardVideoFilter> baseHardVideoFilters = new LinkedList<>();
                baseHardVideoFilters.add(new LevelHardVideoFilter(1.f));
                baseHardVideoFilters.add(new ColorHardVideoFilter());

                hardVideoFilter = new HardVideoGroupFilter(baseHardVideoFilters);
            }
            //保存原有滤镜
            savedHardFilter = client.acquireHardVideoFilter();
            // Release comes before setHardVideoFilter, so each acquire is paired with a release
            // before the client is changed.
            client.releaseHardVideoFilter();
            client.setHardVideoFilter(hardVideoFilter);
        }
    }

    /**
     * 切换摄像头
     *
     * @return 否成功切换
     */
    public final boolean switchCamera() {
        // After a successful swap the client holds a different Camera, so the preview helper is
        // rebound to it. On failure, or with no helper, nothing is rebound.
        boolean isSuccess = client.swapCamera();
        Camera camera = client.getCamera();
        if (isSuccess && cameraHelper != null && camera != null) {
            cameraHelper.setCamera(camera);
        }
        return isSuccess;
    }

    /**
     * 设置滤镜模式
     */
    public final void setFilterMode(int filterMode) {
        config.setFilterMode(filterMode);
    }

    /**
     * 是否自动重连
     */
    public final void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * 开启摄像头
     *
     * @return 是否成功开启摄像头
     */
    public final boolean openCamera() {
        // Only a successful open rebinds the helper, and the helper exists only if prepare() found
        // a camera.
        boolean result = client.openCamera();
        if (result) {
            Camera camera = client.getCamera();
            if (result && cameraHelper != null && camera != null) {
                cameraHelper.setCamera(camera);
            }
        }
        return result;
    }

    /**
     * 设置帧率
     *
     * @param fps 帧率
     */
    public final void setFps(int fps) {
        config.setVideoFPS(fps);
    }

    /**
     * 关闭摄像头
     *
     * @return 是否成功关闭
     */
    public final boolean releaseCamera() {
        return client.releaseCamera();
    }

    /**
     * 获取当前使用的摄像头
     *
     * @return 当前摄像头索引
     */
    public final int getCameraIndex() {
        return client.getCurrentCameraIndex();
    }

    /**
     * 设置最大重连次数，负数为一直重连
     */
    public final void resetMaxReconnectCount(int count) {
        // Read by tryReconnect on the next retry. It does not reset reconnectCount.
        maxReconnectCount = count;
    }

    /**
     * 获取当前缩放范围
     *
     * @return 缩放值
     */
    public final float getZoomLevel() {
        return client.getZoom();
    }

    /**
     * 麦克风是否静音
     */
    public final boolean isMuted() {
        // Stays false unless the current soft audio filter is a GainAudioFilter. The filter is
        // released in every case.
        boolean muted = false;
        BaseSoftAudioFilter filter = client.acquireSoftAudioFilter();
        if (filter != null && filter instanceof GainAudioFilter) {
            muted = ((GainAudioFilter) filter).isMuted();
        }
        client.releaseSoftAudioFilter();
        return muted;
    }

    /**
     * 准备推流，在开始推流之前必须需要执行
     *
     * @return 是否准备好推流
     */
    public final boolean prepare() {
        boolean result;
        // The client builds the video, audio and sender pipelines from config here. This must
        // succeed before startPublish().
        if (!client.prepare(config)) {
            // On failure client is nulled. release() and the preview listener check for this;
            // other methods use client directly.
            result = false;
            client = null;
        } else {
            client.setConnectionListener(new PublisherConnectionListener(this));
            Size videoSize = client.getVideoSize();
            if (previewView instanceof AspectTextureView) {
                AspectTextureView view = (AspectTextureView) previewView;

                // The ratio is width over height of the encoded video; for example 1280 x 720
                // gives about 1.78.
                view.setAspectRatio(2, (double) videoSize.getWidth() / videoSize.getHeight());
            }

            Camera camera = client.getCamera();
            if (camera != null) {
                // With no camera, no helper is made, and switchCamera and openCamera then skip
                // rebinding as well.
                cameraHelper = new CameraPreviewHelper(context, flipPreview, previewView, camera);
            }

            //设置软件滤镜
            client.setSoftAudioFilter(new GainAudioFilter());
            // Lets PreviewSurfaceListener start and stop the preview. The GainAudioFilter set just
            // above is the filter setMuted and isMuted look for.
            previewReady = true;
            result = true;
        }
        return result;
    }

    /**
     * 开始推流
     */
    public final void startPublish() {
        // Set before startStreaming, so a write error raised during start-up already sees
        // publishing and can trigger a reconnect. This needs a successful prepare(); otherwise
        // client is null.
        publishing = true;
        this.client.startStreaming();
    }

    /**
     * 停止推流推流
     */
    public final void stopPublish() {
        // Streaming is stopped only if it was started, but the reconnect state below is reset in
        // every case, so the next startPublish() begins a fresh run that reports open events.
        if (publishing) {
            try {
                client.stopStreaming();
            } catch (Exception e) {
                e.printStackTrace();
            }
            publishing = false;
        }
        reconnectSucceeded = false;
        reconnecting = false;
        reconnectCount = 0;
    }

    /**
     * 获取帧率
     */
    public final int getSendFrameRate() {
        // The client rate is a float; for example 24.6 rounds to 25.
        return Math.round(client.getSendFrameRate());
    }

    /**
     * 开启滤镜
     */
    public final void enableFilter() {
        // Mode 1 swaps in the hard filter and any other mode the soft one. A default filter is
        // created on first use and reused afterwards.
        if (config.getFilterMode() == 1) {
            if (hardVideoFilter == null) {
                hardVideoFilter = new DefaultHardVideoFilter();
            }
            //保存原有滤镜
            savedHardFilter = client.acquireHardVideoFilter();
            client.releaseHardVideoFilter();
            client.setHardVideoFilter(hardVideoFilter);
        } else {
            if (softVideoFilter == null) {
                softVideoFilter = new DefaultSoftVideoFilter();
            }
            //保存原有滤镜
            savedSoftFilter = client.acquireSoftVideoFilter();
            client.releaseSoftVideoFilter();
            client.setSoftVideoFilter(softVideoFilter);
        }
    }

    /**
     * 滤镜还原
     */
    public final void restoreFilter() {
        // Reinstalls whatever was saved, possibly null, without touching the preferred filter
        // fields.
        if (config.getFilterMode() == 1) {
            client.setHardVideoFilter(savedHardFilter);
        } else {
            client.setSoftVideoFilter(savedSoftFilter);
        }
    }

    /**
     * 是否启用滤镜
     */
    public final boolean isFilterEnabled() {
        // In hard mode, the filter counts as enabled only when the active filter equals the
        // preferred hardVideoFilter. In soft mode, any DefaultSoftVideoFilter counts. The acquired
        // filter is released at once, and only its reference is compared.
        boolean result = true;
        if (config.getFilterMode() == 1) {
            BaseHardVideoFilter filter = client.acquireHardVideoFilter();
            client.releaseHardVideoFilter();
            if (filter == null || hardVideoFilter == null || !filter.equals(hardVideoFilter)) {
                result = false;
            }
        } else {
            BaseSoftVideoFilter filter = client.acquireSoftVideoFilter();
            client.releaseSoftVideoFilter();
            if (filter == null || !(filter instanceof DefaultSoftVideoFilter)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 是否自动重连
     *
     * @return true自动重连
     */
    public final boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * 开启相机预览
     */
    public final void startCameraPreview() {
        if (cameraHelper != null) {
            cameraHelper.startPreview();
        }
    }

    /**
     * 关闭相机预览
     */
    public final void stopCameraPreview() {
        if (cameraHelper != null) {
            cameraHelper.stopPreview();
        }
    }

    /**
     * 释放资源
     */
    public final void release() {
        // client is null after a failed prepare(). Streaming is stopped before destroy only while
        // publishing is set.
        if (null != client) {
            if (publishing) {
                client.stopStreaming();
            }
            client.destroy();
        }

        if (previewView != null) {
            // Detaching the listener keeps surface callbacks from reaching a destroyed client.
            previewView.setSurfaceTextureListener(null);
            previewView = null;
        }

        if (cameraHelper != null) {
            cameraHelper.release();
        }

        // The shared MediaMuxerCore instance is released even if no local recording was made.
        MediaMuxerCore.getInstance().release();
        context = null;
    }
}
