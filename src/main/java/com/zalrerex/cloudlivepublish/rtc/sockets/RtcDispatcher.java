/*
 * Relays the platform's custom RTC socket events to an RtcMessageRouter. addEventListener
 * subscribes this object to eight rtc: events and removeEventListener drops the same eight, while
 * call unpacks each payload into a command name and an optional args object and posts the dispatch
 * to the UI thread. The router may be supplied in the constructor or later through
 * setPlatformParser, and destroy clears it after the base teardown.
 */
package com.zalrerex.cloudlivepublish.rtc.sockets;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.rtc.RtcMessageRouter;
import com.zalrerex.common.utils.HandlerUtils;

import org.json.JSONObject;

/**
 * rtc自定义的平台消息事件的分发器
 */
public class RtcDispatcher extends BaseEmitter {
    RtcMessageRouter platformParser;

    public RtcDispatcher(RtcMessageRouter platformParser) {
        this.platformParser = platformParser;
    }

    /**
     * With this constructor, events are dropped until setPlatformParser supplies a router.
     */
    public RtcDispatcher() {
    }

    @Override
    protected void addEventListener() {
        if (socket != null) {
            socket.on("rtc:stop", this);
            socket.on("rtc:up", this);
            socket.on("rtc:kick", this);
            socket.on("rtc:apply", this);
            socket.on("rtc:down", this);
            socket.on("rtc:cancel", this);
            socket.on("rtc:media", this);
            socket.on("rtc:power", this);
        }
    }

    @Override
    public void call(final Object... args) {
        if (args == null || args.length == 0) {
            return;
        }

        // Each argument is cast to JSONObject, so any other type throws ClassCastException; null
        // items are skipped.
        for (int i = 0; i < args.length; i++) {
            // Each argument is expected to be a JSONObject holding "cmd" and an optional "args"
            // object. Items with an empty cmd are skipped, and cmdArgs may be null.
            final JSONObject arg = (JSONObject) args[i];
            if (null != arg) {
                final String cmd = arg.optString("cmd", "");
                final JSONObject cmdArgs = arg.optJSONObject("args");
                if (!TextUtils.isEmpty(cmd)) {
                    // Each command gets its own runnable, posted in argument order.
                    HandlerUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // destroy may have run since the event came.
                            if (platformParser != null) {
                                platformParser.dispatch(cmd, cmdArgs);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        platformParser = null;
    }

    /**
     * Must name the same eight events as addEventListener, or a subscription stays registered.
     */
    @Override
    protected void removeEventListener() {
        if (socket != null) {
            socket.off("rtc:stop", this);
            socket.off("rtc:up", this);
            socket.off("rtc:kick", this);
            socket.off("rtc:apply", this);
            socket.off("rtc:down", this);
            socket.off("rtc:cancel", this);
            socket.off("rtc:media", this);
            socket.off("rtc:power", this);
        }
    }

    public void setPlatformParser(RtcMessageRouter platformParser) {
        this.platformParser = platformParser;
    }
}
