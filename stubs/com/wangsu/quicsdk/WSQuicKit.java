package com.wangsu.quicsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wangsu QUIC SDK (a QUIC accelerator for RTMP pushes): one kit per process; an
 * app key and secret that are both present validate; the messages sent to the kit are kept in
 * order. No tunnel is run: pushes go to their host directly.
 */
public class WSQuicKit {
    private static WSQuicKit kit;
    public final List<Object> messages = new ArrayList<>();

    public static void registKit(Context context) {
        if (kit == null) {
            kit = new WSQuicKit();
        }
    }

    public static WSQuicKit getKit() {
        return kit;
    }

    public void setAppKey(Context context, String appKey, String appSecret, ValidListener listener) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            listener.onError(1, "app key or secret is empty");
        } else {
            listener.onComplete(0, "valid");
        }
    }

    public synchronized void sendkitMsg(Object msg) {
        messages.add(msg);
    }
}
