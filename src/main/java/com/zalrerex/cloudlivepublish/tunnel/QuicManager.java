/*
 * Drives a QUIC proxy kit through its message API and keeps its state in static fields. The
 * expected order is init, which registers the kit and checks the app key asynchronously, then
 * setDomains, then start with a stream URL that contains one of those domains, and stop to pause.
 * init reports to the caller only through QuicCallback, and none of the methods are synchronized.
 */
package com.zalrerex.cloudlivepublish.tunnel;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.liblog.ZalreRexLogger;
import com.wangsu.quicsdk.ValidListener;
import com.wangsu.quicsdk.WSQuicKit;
import com.wangsu.quicsdk.msg.send.QuicDomainMsg;
import com.wangsu.quicsdk.msg.send.QuicInitMsg;
import com.wangsu.quicsdk.msg.send.QuicPauseMsg;
import com.wangsu.quicsdk.msg.send.QuicStartMsg;

import java.lang.ref.WeakReference;

/**
 * <b>QUIC代理管理</b> 方法非线程安全
 */

public final class QuicManager {

    /**
     * Set only in onComplete, so it stays false until key checking finishes; a second init before
     * then runs the whole setup again.
     */
    static boolean initialized;
    static WSQuicKit quicKit;
    private static String appKey = "YOUR_QUIC_APP_KEY";
    private static String appSecret = "YOUR_QUIC_APP_SECRET";
    private static String[] domains;
    private static WeakReference<Context> contextRef;
    /**
     * Set when a start message is sent and cleared by stop.
     */
    private static boolean running;

    /**
     * 停止quic代理
     */
    public static void stop() {
        // Pauses even if start never ran, as long as initialization completed.
        if (running || initialized) {
            running = false;
            if (quicKit != null) {
                quicKit.sendkitMsg(new QuicPauseMsg());
            }
        }
    }

    /**
     * 初始化quic代理
     *
     * @param appKeys 以空格分隔的key和secret
     */
    public static void init(Context context, String appKeys, final QuicCallback callback) {
        // callback is used without a null check on this branch and on the failure branches below,
        // so it must be non-null; only the listener guards against null.
        if (initialized) {
            callback.success();
        } else {
            if (!TextUtils.isEmpty(appKeys)) {
                // Expects exactly one space between key and secret: "k s" gives two parts, while
                // "k  s" gives three and fails with code 1.
                String[] keys = appKeys.split(" ");
                if (keys != null && keys.length == 2) {
                    QuicManager.appKey = keys[0];
                    QuicManager.appSecret = keys[1];
                    contextRef = new WeakReference<Context>(context);
                    WSQuicKit.registKit(context);
                    quicKit = WSQuicKit.getKit();
                    if (quicKit != null) {
                        quicKit.setAppKey(contextRef.get(), QuicManager.appKey, QuicManager.appSecret, new ValidListener() {
                            @Override
                            public void onComplete(int code, String message) {
                                // initialized is set whatever code the kit reports, and the init
                                // message goes out before the caller hears success.
                                QuicManager.initialized = true;
                                if (quicKit != null) {
                                    quicKit.sendkitMsg(new QuicInitMsg());
                                }
                                if (callback != null) {
                                    callback.success();
                                }
                                ZalreRexLogger.i("onComplete code:%s,message:%s", code, message);
                            }

                            @Override
                            public void onError(int code, String message) {
                                ZalreRexLogger.e(message);
                                if (callback != null) {
                                    callback.failed(code, message);
                                }
                            }

                            @Override
                            public void onInfo(int code, String message) {
                                ZalreRexLogger.i("onInfo code:%s,message:%s", code, message);
                            }
                        });

                    } else {
                        callback.failed(2, "quic kit is null");
                    }
                } else {
                    callback.failed(1, "abc is invalid");
                }
            } else {
                callback.failed(1, "abc is emtpy");
            }
        }
    }


    /**
     * 启动quic代理
     */
    public static void start(String url) {
        if (quicKit != null) {

            // Without setDomains, start does nothing and sends no message.
            if (domains == null) {
                return;
            }
            String domain = null;

            if (domains != null && !TextUtils.isEmpty(url)) {
                String[] domainList = domains;
                int length = domainList.length;

                // The first domain that appears anywhere in the URL wins, so list order matters
                // when one domain contains another.
                for (int i = 0; i < length; ++i) {
                    String tempDomain = domainList[i];
                    if (url.contains(tempDomain)) {
                        domain = tempDomain;
                        break;
                    }
                }
            }

            if (TextUtils.isEmpty(domain)) {
                ZalreRexLogger.i("ws proxy domain is null ");
            } else {
                running = true;
                quicKit.sendkitMsg(new QuicStartMsg(domain));
                ZalreRexLogger.i("ws proxy start()");
            }
        }
    }

    /**
     * 设置代理域名
     */
    public static void setDomains(String[] domain) {
        // Domains are stored only once the kit exists, so calling this before init has no effect
        // and start will then stay idle.
        if (quicKit != null) {
            QuicManager.domains = domain;
            quicKit.sendkitMsg(new QuicDomainMsg(domains));
        }
    }

    public interface QuicCallback {
        void failed(int code, String message);

        void success();
    }

}
