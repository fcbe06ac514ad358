/*
 * Drives an RTMP push with fallbacks. startStream may first fetch NGB IPs over HTTP. openStream
 * then gets a push auth, either from authCache (keyed by push URL) or from a new request.
 * startStreamWithProxy passes that auth to a KCP tunnel, a QUIC/WebSocket tunnel, or straight to
 * the publisher. Open failures come back to onStreamOpenFail, which steps the push mode from "ip"
 * to "ngb" to "dns" and then across CDN options, scheduling startStream again after 2000 ms until
 * no options remain. Every asynchronous step checks streamState, so nothing reopens after
 * stopStream, and the reconnecting flag decides whether a result is reported as an open or a
 * reconnect event.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.TextureView;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.interfaces.Callback;
import com.zalrerex.cloudlivepublish.interfaces.IPublishStream;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.LiveStreamAuthModel;
import com.zalrerex.cloudlivepublish.model.MediaConfig;
import com.zalrerex.cloudlivepublish.model.SelectProxyModel;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.SpeedLine;
import com.zalrerex.cloudlivepublish.model.gson.LiveGson;
import com.zalrerex.cloudlivepublish.network.NetworkMonitor;
import com.zalrerex.cloudlivepublish.tunnel.KcpManager;
import com.zalrerex.cloudlivepublish.tunnel.QuicManager;
import com.zalrerex.liblog.ZalreRexLogger;
import com.zalrerex.livestreaming.model.VideoConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AdvPublishStreamPresenterImpl extends PublishStreamPresenterImpl implements IPublishStream.AdvStreamPresenter {
    /**
     * Runs auth results and delayed tunnel opens on the main looper; stopStream removes every
     * pending message on it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onStreamReconnecting and restartStream. While it is true, startStream does not stop
     * the running publisher first. The next success, or a final failure, is reported as a
     * reconnect result and clears the flag.
     */
    private boolean reconnecting;
    LiveStreamAuthModel authModel = new LiveStreamAuthModel();
    /**
     * Holds the push auth for each push URL, so a retry on the same URL skips the auth request.
     */
    HashMap<String, String> authCache = new HashMap<>();
    /**---------------------用于拉取ngb IP的Call-------------------**/
    Call<ResponseBody> ngbIpCall;
    /**
     * Bound to the looper of the thread that constructs the presenter; it only ever runs
     * reconnectTask.
     */
    private Handler reconnectHandler;
    /**
     * Set to 2 when startStream begins an attempt, 1 in onStreamOpenSuccess, and 0 when stopped or
     * when an attempt is abandoned. The asynchronous steps treat 0 as "do nothing".
     */
    int streamState;
    /**
     * Retry scheduled 2000 ms after a failure that can still be recovered.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            startStream();
        }
    };

    /**
     * Passes 1 for both publishType and orientation.
     */
    public AdvPublishStreamPresenterImpl(@NonNull final Context context, @NonNull final TextureView textureView) {
        this(context, textureView, 1);
    }

    public AdvPublishStreamPresenterImpl(Context context, TextureView textureView, int orientation) {
        this(context, textureView, 1, orientation);
    }

    /**
     * reconnectHandler is created with new Handler(), so this constructor must run on a thread
     * that has a Looper.
     */
    public AdvPublishStreamPresenterImpl(Context context, TextureView textureView, int publishType, int orientation) {
        super(context, textureView, publishType, orientation);
        reconnectHandler = new Handler();
    }

    /**
     * Second stage of startStream. It quits if a stop already reset streamState to 0, and fails
     * the open when there is no MediaConfig. Otherwise it resolves the auth for the current push
     * URL. A newly fetched auth is cached and then applied on the main thread. An auth failure
     * goes through onStreamOpenFail, so the mode and CDN fallback still runs.
     */
    final void openStream() {
        if (streamState == 0) {
            return;
        }
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        if (mediaConfig == null) {
            // With no media config there is nothing to step through, so the attempt ends and the
            // listener is told directly instead of going through onStreamOpenFail.
            streamState = 0;
            if (listener != null) {
                listener.onStreamOpenFail();
            }
        } else {
            PushLogSender.getInstance().sendPushLog();
            final String url = mediaConfig.getRtmpPushUrl();
            String auth = authCache.get(url);
            if (!TextUtils.isEmpty(auth)) {
                //存在缓存则直接使用
                startStreamWithProxy(auth);
            } else {
                authModel.liveStreamAuth(url, new LiveStreamAuthModel.Callback() {
                    @Override
                    public void onSuccess(final String s) {
                        authCache.put(url, s);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startStreamWithProxy(s);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        ZalreRexLogger.i("code:%d,msg:%s", code, msg);
                        onStreamOpenFail();
                    }
                });
            }
        }
    }

    private static void switchCdn(MediaConfig mediaConfig) {
        if (mediaConfig.isProxyed()) {
            //如果之前使用的是代理，则尝试非代理
            mediaConfig.changeNoProxyCDN();
        } else {
            //代理尝试非代理都失败了，则尝试下一组cdn
            mediaConfig.changeNextCDN();
        }
    }

    /**
     * Stops any running KCP or QUIC tunnel so that only one is active. The config flags then pick
     * KCP, WebSocket/QUIC, or a direct open; KCP wins if both flags are set.
     */
    private void startStreamWithProxy(String auth) {
        // The auth answer may come after a stop, which leaves it unused.
        if (publisher == null || streamState == 0) {
            return;
        }
        KcpManager.shutdown();
        QuicManager.stop();
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        if (mediaConfig != null && mediaConfig.isStartKcpProxy()) {
            startKcpProxy(auth, mediaConfig.getRtmpProxy());
        } else if (mediaConfig != null && mediaConfig.isStartWSProxy()) {
            startWsProxy(auth, mediaConfig.getCurrentQuic(), mediaConfig.getDomains());
        } else {
            openStreamWithoutProxy(auth);
        }
    }

    /**
     * Picks the transport for a user-chosen speed line from line.type instead of the config flags.
     * Type 1 starts KCP with the rtmpProxy object parsed from the selectProxy response data. Type
     * 2 starts the WebSocket/QUIC tunnel with its "quic" value. Any other type, or a null
     * mediaConfig, opens directly.
     */
    final void openStreamForLine(String auth, MediaConfig mediaConfig, SpeedLine line, String data) {
        if (mediaConfig != null && line.type == 1) {
            try {
                String rtmpProxy = new JSONObject(data).optString("rtmpProxy", "");
                startKcpProxy(auth, new Gson().fromJson(rtmpProxy, LiveGson.LiveData.RtmpProxy.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (mediaConfig != null && line.type == 2) {
            try {
                startWsProxy(auth, new JSONObject(data).optString("quic", ""), mediaConfig.getDomains());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            openStreamWithoutProxy(auth);
        }

    }

    /**
     * Gives the tunnel 1000 ms before the publisher is pointed at the auth URL. The delayed open
     * is posted on mainHandler, so stopStream can drop it.
     */
    private void startKcpProxy(final String auth, LiveGson.LiveData.RtmpProxy rtmpProxy) {
        KcpManager.start(rtmpProxy);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openStreamWithoutProxy(auth);
            }
        }, 1000);
    }

    /**
     * Decrypts the quic value with the user's bid and the user agent; an empty value is passed on
     * as "". Only when init succeeds are the domains set and the tunnel started, followed by the
     * same 1000 ms delayed direct open used for KCP. An init failure falls back to a direct open.
     * Both callbacks do nothing once streamState is 0.
     */
    private void startWsProxy(final String auth, String quic, final String[] domains) {
        QuicManager.init(context.getApplicationContext(), TextUtils.isEmpty(quic) ? "" : FileCache.decryptAes(quic, String.valueOf(DataRepository.getUser().bid), FileCache.getUserAgent(context)), new QuicManager.QuicCallback() {
            @Override
            public void failed(int code, String msg) {
                if (streamState == 0) {
                    return;
                }
                ZalreRexLogger.e(msg);
                openStreamWithoutProxy(auth);
            }

            @Override
            public void success() {
                if (streamState == 0) {
                    return;
                }
                QuicManager.setDomains(domains);
                QuicManager.start(auth);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openStreamWithoutProxy(auth);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Builds the recording file path for the current course and live id as
     * folder/cameraRecordID_currentMillis.mp4. For example, record id 7 at millis 1234 gives
     * ".../7_1234.mp4". Returns null when the folder cannot be obtained, including when the course
     * or media config is null, which surfaces as the caught NullPointerException.
     */
    static String getRecordPath() {
        String path = null;
        CourseBean courseBean = DataRepository.getLiveCourse();
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        File resFile = null;
        try {
            resFile = VODConfig.getLiveVODResFold(courseBean.courseId, mediaConfig.getLiveId());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (resFile != null) {
            path = resFile.getAbsolutePath() + File.separator + mediaConfig.getCameraRecordID() + "_" + System.currentTimeMillis() + ".mp4";
        }
        return path;
    }

    /**
     * Final step of every path: sets the auth string as the push URL, gives the publisher a new
     * timestamped record path, and starts it. Does nothing if there is no publisher.
     */
    final void openStreamWithoutProxy(String auth) {
        if (publisher != null) {
            publisher.setPushUrl(auth);
            publisher.setRecordPath(getRecordPath());
            publisher.startStreaming();
        }
    }

    /**
     * Moves the push to another speed line. SelectProxyModel picks a proxy from the current RTMP
     * server's type, host and cdn plus the line's type. Any open stream and tunnel are then
     * stopped, and openStreamForLine reopens with an auth for the line's push URL. The callback
     * gets onSuccess as soon as the reopen is started, before the auth request or the publisher
     * finishes. A null media config returns without calling the callback.
     */
    @Override
    public void changeSpeedLine(final SpeedLine line, final Callback callback) {
        if (publisher == null || line == null) {
            if (callback != null) {
                callback.onFail(-1, "the value is null");
            }
            return;
        }
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        if (mediaConfig != null) {
            final LiveGson.LiveData.NewRtmpServerData rtmpServerData = mediaConfig.getCurrentRtmpServerData();
            if (rtmpServerData == null) {
                if (callback != null) {
                    callback.onFail(-1, "the rtmpServerData is null");
                }
                return;
            }
            SelectProxyModel.selectProxy(rtmpServerData.type, line.type, rtmpServerData.host, rtmpServerData.cdn, new SelectProxyModel.OnCallback() {
                @Override
                public void onSuccess(final String s) {
                    // Only a stream that is fully open (state 1) is stopped here.
                    if (streamState == 1) {
                        publisher.setRecordPath(getRecordPath());
                        publisher.stopStreaming();
                    }
                    KcpManager.shutdown();
                    QuicManager.stop();
                    final MediaConfig mediaConfig = DataRepository.getMediaConfig();
                    // The push URL depends on the line type, so each line's auth is cached under
                    // its own URL.
                    final String url = mediaConfig.getRtmpPushUrl(line.type);
                    final String auth = authCache.get(url);
                    if (!TextUtils.isEmpty(auth)) {
                        //存在缓存则直接使用
                        openStreamForLine(auth, mediaConfig, line, s);
                    } else {
                        authModel.liveStreamAuth(url, new LiveStreamAuthModel.Callback() {
                            @Override
                            public void onSuccess(final String token) {
                                authCache.put(url, token);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ZalreRexLogger.i("auth success");
                                        openStreamForLine(token, mediaConfig, line, s);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                ZalreRexLogger.i("code:%d,msg:%s", code, msg);
                                onStreamOpenFail();
                            }
                        });
                    }
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    if (callback != null) {
                        callback.onFail(code, msg);
                    }
                }
            });
        }
    }

    @Override
    public int getStreamState() {
        return streamState;
    }

    /**
     * Handles every failed open. With a network and a publisher that is not closed, it moves the
     * push strategy one step and schedules startStream after 2000 ms. It stops retrying and
     * reports failure to the base class when there is no network, the publisher is closed, the
     * media config is gone, or dns mode has nothing left to switch to.
     */
    @Override
    public void onStreamOpenFail() {
        ZalreRexLogger.i("onStreamOpenFail");
        // Without a publisher there is nothing to retry.
        if (publisher == null) {
            super.onStreamOpenFail();
            return;
        }
        stopSendTimestamp();
        if (NetworkMonitor.isConnected()) {
            if (!publisher.isClosed()) {
                MediaConfig mediaConfig = DataRepository.getMediaConfig();
                if (mediaConfig == null) {
                    if (reconnecting) {
                        reconnecting = false;
                        super.onStreamReconnectFail();
                    } else {
                        super.onStreamOpenFail();
                    }
                    return;
                }

                // toNextNgbIP is also called for its side effect: in ngb mode each failure moves
                // to the next IP, and the mode drops to dns only when it returns empty. Any other
                // mode value retries unchanged.
                if ("ip".equals(mediaConfig.getPushMode())) {
                    //当前在ip模式，则尝试ngb模式
                    mediaConfig.setPushMode("ngb");
                    //优先使用非代理地址尝试，如果尝试不通，再尝试下一组cdn的代理地址
                    mediaConfig.changeNoProxyCDN();
                } else if ("ngb".equals(mediaConfig.getPushMode()) && TextUtils.isEmpty(mediaConfig.toNextNgbIP())) {
                    //如果当前在ngb模式，并且ngb IP刚好尝试完毕，则切换到dns模式尝试
                    mediaConfig.setPushMode("dns");
                    //优先使用非代理地址尝试，如果尝试不通，再尝试下一组cdn的代理地址
                    mediaConfig.changeNoProxyCDN();
                } else if ("dns".equals(mediaConfig.getPushMode())) {
                    //如果当前在dns模式，则切换cdn地址尝试
                    if (reconnecting || mediaConfig.isProxyed()
                            || mediaConfig.hasNextCDN()
                            ) {
                        switchCdn(mediaConfig);
                    } else {
                        // Reached only outside a reconnect, when the address is not proxied and
                        // hasNextCDN is false. The whole fallback chain has been used, so the
                        // attempt ends. A reconnect keeps switching CDN instead.
                        ZalreRexLogger.e("推流失败");
                        streamState = 0;
                        super.onStreamOpenFail();
                        return;
                    }
                }
                // Removing the pending task first keeps only one retry queued when failures arrive
                // close together.
                reconnectHandler.removeCallbacks(reconnectTask);
                reconnectHandler.postDelayed(reconnectTask, 2000);
            } else {
                // The publisher is closed, so no retry is made; a reconnect is reported as a
                // reconnect failure.
                ZalreRexLogger.i("失败");
                if (reconnecting) {
                    reconnecting = false;
                    super.onStreamReconnectFail();
                } else {
                    streamState = 0;
                    super.onStreamOpenFail();
                }
            }
        } else {
            // Without a network the attempt ends at once and is always reported as an open
            // failure, even during a reconnect.
            ZalreRexLogger.i("无网络,推流失败");
            streamState = 0;
            super.onStreamOpenFail();
        }
    }

    /**
     * Marks the stream as opened. It is reported as a reconnect success if a reconnect or
     * restartStream was in progress, which also clears the flag.
     */
    @Override
    public void onStreamOpenSuccess() {
        ZalreRexLogger.i("onStreamOpenSuccess");
        publisher.setStreamOpened(true);
        streamState = 1;
        if (reconnecting) {
            reconnecting = false;
            super.onStreamReconnectSuccess();
        } else {
            super.onStreamOpenSuccess();
        }
    }

    @Override
    public void onStreamReconnecting() {
        ZalreRexLogger.i("onStreamReconnecting");
        // A reconnect gets a new record path, since getRecordPath stamps it with the current
        // millis.
        publisher.setRecordPath(getRecordPath());
        reconnecting = true;
        super.onStreamReconnecting();
    }

    /**
     * An opened stream is stopped around the base reset and restarted only when the reset returns
     * true.
     */
    @Override
    public boolean resetVideoConfig(VideoConfig config) {
        if (streamState == 1) {
            publisher.setRecordPath(getRecordPath());
            publisher.stopStreaming();
        }
        boolean result = super.resetVideoConfig(config);
        if (streamState == 1 && result) {
            publisher.startStreaming();
        }
        return result;
    }

    /**
     * Starts a new attempt on the next strategy step without waiting for a failure. It advances
     * the camera video index and steps the push mode as onStreamOpenFail does, except that dns
     * mode always switches CDN. It then calls startStream with reconnecting set, so the current
     * publisher is not stopped first and the result is reported as a reconnect.
     */
    public void restartStream() {
        ZalreRexLogger.i("restartStream");
        reconnecting = true;
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        mediaConfig.currentCameraVideIndex++;
        if ("ip".equals(mediaConfig.getPushMode())) {
            //当前在ip模式，则尝试ngb模式
            mediaConfig.setPushMode("ngb");
            //优先使用非代理地址尝试，如果尝试不通，再尝试下一组cdn的代理地址
            mediaConfig.changeNoProxyCDN();
        } else if ("ngb".equals(mediaConfig.getPushMode()) && TextUtils.isEmpty(mediaConfig.toNextNgbIP())) {
            //如果当前在ngb模式，并且ngb IP刚好尝试完毕，则切换到dns模式尝试
            mediaConfig.setPushMode("dns");
            //优先使用非代理地址尝试，如果尝试不通，再尝试下一组cdn的代理地址
            mediaConfig.changeNoProxyCDN();
        } else if ("dns".equals(mediaConfig.getPushMode())) {
            //如果当前在dns模式，则切换cdn地址尝试
            switchCdn(mediaConfig);
        }
        startStream();
    }

    /**
     * Entry point for every attempt, including the timed retry. Unless reconnecting, an earlier
     * attempt is torn down first: timestamp sender, pending retry, NGB request and publisher. In
     * ngb mode with no IPs yet, the IP list is fetched from the config's request URL and
     * openStream runs when the request ends. An empty body, a read error or a request failure
     * drops the mode to dns; a missing URL does so at once.
     */
    @Override
    public void startStream() {
        if (publisher == null) {
            return;
        }
        if (streamState != 0 && !reconnecting) {
            ZalreRexLogger.i("stopStreaming");
            stopSendTimestamp();
            reconnectHandler.removeCallbacks(reconnectTask);
            if (ngbIpCall != null && !ngbIpCall.isCanceled()) {
                ngbIpCall.cancel();
            }
            publisher.stopStreaming();
        }
        ZalreRexLogger.i("startStream");
        streamState = 2;
        publisher.setStreamOpened(false);
        MediaConfig mediaConfig = DataRepository.getMediaConfig();
        if (mediaConfig == null) {
            streamState = 0;
            if (listener != null) {
                listener.onStreamOpenFail();
            }
            return;
        }
        if ("ngb".equals(mediaConfig.getPushMode()) && mediaConfig.ngbIPIsEmpty()) {
            String requestUrl = mediaConfig.getRequestNGBIPUrl();
            if (TextUtils.isEmpty(requestUrl)) {
                mediaConfig.setPushMode("dns");
                openStream();
                return;
            }

            Map<String, String> headers = mediaConfig.getReqestNGBHeads();
            if (headers == null) {
                ngbIpCall = ApiService.commonGetRequest(requestUrl);
            } else {
                ngbIpCall = ApiService.commonGetRequest(requestUrl, headers);
            }
            ngbIpCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Cleared first so that later start or stop calls do not try to cancel a
                    // request that has finished.
                    ngbIpCall = null;
                    try {
                        String body = response.body() == null ? null : response.body().string();
                        MediaConfig mediaConfig = DataRepository.getMediaConfig();
                        if (mediaConfig == null) {
                            return;
                        }
                        if (!TextUtils.isEmpty(body)) {
                            mediaConfig.parseNGBResult(body);
                        } else {
                            PushLogSender.getInstance().sendPushLog();
                            mediaConfig.setPushMode("dns");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        MediaConfig mediaConfig = DataRepository.getMediaConfig();
                        if (mediaConfig == null) {
                            return;
                        }
                        PushLogSender.getInstance().sendPushLog();
                        mediaConfig.setPushMode("dns");
                    } finally {
                        // Runs in finally, so it also follows the early return above; openStream
                        // then reports the missing config itself.
                        openStream();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    MediaConfig mediaConfig = DataRepository.getMediaConfig();
                    if (mediaConfig != null) {
                        PushLogSender.getInstance().sendPushLog();
                        mediaConfig.setPushMode("dns");
                    }
                    ngbIpCall = null;
                    openStream();
                }
            });
        } else {
            openStream();
        }
    }

    /**
     * Without a publisher the close is reported straight away. Otherwise pending work is cancelled
     * and state reset before the publisher stops, so the streamState guards in openStream,
     * startStreamWithProxy and the QUIC callbacks see 0.
     */
    @Override
    public void stopStream() {
        ZalreRexLogger.i("stopStream");
        if (publisher == null) {
            listener.onStreamCloseSuccess();
        } else {
            stopSendTimestamp();
            if (ngbIpCall != null && !ngbIpCall.isCanceled()) {
                ngbIpCall.cancel();
            }
            // Cleared so that the next start requests fresh auth; a pending retry or delayed open
            // is dropped, so nothing pushes after the stop.
            authCache.clear();
            reconnectHandler.removeCallbacks(reconnectTask);
            mainHandler.removeCallbacksAndMessages(null);
            streamState = 0;
            reconnecting = false;
            publisher.stopStreaming();
        }
    }
}
