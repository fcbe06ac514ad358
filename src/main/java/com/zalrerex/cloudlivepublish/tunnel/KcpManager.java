/*
 * Starts and stops a KCP tunnel held in the class dordarel.Dordarel, which is reached only by
 * reflection, so there is no compile-time link to it. start builds a JSON config from the server's
 * proxy data and, on a single background thread, passes it to setConfigJson and then calls run.
 * shutdown calls that class's shutdown and then cancels the pending task. Only the latest task's
 * future is kept, and reflection failures are logged, not thrown.
 */
package com.zalrerex.cloudlivepublish.tunnel;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.model.gson.LiveGson;
import com.zalrerex.liblog.ZalreRexLogger;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <b>KCP代理管理</b> 方法非线程安全
 */

public final class KcpManager {
    private static Future<?> kcpFuture;
    private static ExecutorService executor;


    static {
        // One worker thread, so a second start waits in the queue until the earlier task's run
        // returns.
        executor = Executors.newSingleThreadExecutor();
    }


    public static void shutdown() {
        if (kcpFuture != null) {
            try {
                ZalreRexLogger.i("kcp shutDown");
                // The tunnel class's shutdown is called before the future is cancelled, because
                // cancel(true) by itself only interrupts the worker thread.
                Class<?> clazz = Class.forName("dordarel.Dordarel");
                if (clazz != null) {
                    Method method = clazz.getMethod("shutdown");
                    if (method != null) {
                        method.invoke(null);
                    }
                }
            } catch (Exception e) {
                ZalreRexLogger.e(e.getMessage());
            }
            if (!kcpFuture.isDone() && !kcpFuture.isCancelled()) {
                kcpFuture.cancel(true);
            }
            // Clearing the future makes a repeated shutdown do nothing until the next start.
            kcpFuture = null;
        }
    }

    public static void start(final LiveGson.LiveData.RtmpProxy proxy) {
        // A null proxy starts nothing and leaves any earlier future in place.
        if (proxy != null)
            kcpFuture = executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        ZalreRexLogger.i("kcp start");
                        Class<?> clazz = Class.forName("dordarel.Dordarel");
                        if (clazz != null) {
                            Method setConfigJson = clazz.getMethod("setConfigJson", String.class);
                            if (setConfigJson != null) {
                                String config = "";
                                if (proxy != null) {
                                    KcpConfig kcpConfig = new KcpConfig();
                                    // Example: ip "h" and port 9000 give remoteaddr "h:9000";
                                    // nocomp is true only when the server sends 1.
                                    kcpConfig.remoteaddr = proxy.ip + ":" + proxy.port;
                                    kcpConfig.key = proxy.key;
                                    kcpConfig.crypt = proxy.crypt;
                                    kcpConfig.nocomp = proxy.nocomp == 1;
                                    config = kcpConfig.converToString();
                                }
                                setConfigJson.invoke(null, config);
                            }
                            Method run = clazz.getMethod("run");
                            if (run != null) {
                                run.invoke(null);
                            }
                        }
                    } catch (Exception e) {
                        ZalreRexLogger.e(e.getMessage());
                    }
                }
            });
    }

    /**
     * Serialized by Gson field by field, so these field names become the JSON keys; Gson leaves
     * out null fields, such as a missing key.
     */
    final static class KcpConfig {
        //"localaddr": "127.0.0.1:9527",
        private String localaddr = "127.0.0.1:9527";
        //"remoteaddr": "ip:port",
        private String remoteaddr;
        //不固定
        private String key;
        //"crypt": "aes", //不固定
        private String crypt = "aes";
        private boolean nocomp = true;

        private KcpConfig() {
        }

        public String converToString() {
            return new Gson().toJson(this);
        }
    }

}
