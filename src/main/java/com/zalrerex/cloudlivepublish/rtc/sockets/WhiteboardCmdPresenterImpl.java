/*
 * Feeds whiteboard drawing messages from the socket into a DrawMessageDispatcher on the main
 * thread. call takes the metadata string from each video:whiteboard payload's args, posts it to a
 * main-looper Handler when the dispatcher accepts it as valid, and parse then passes it on marked
 * as not local; parse is public, so other callers can pass their own messages with isLocal set.
 * destroy cancels pending posts, unsubscribes and drops the dispatcher, after which parse does
 * nothing.
 */
package com.zalrerex.cloudlivepublish.rtc.sockets;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.whiteboard.DrawCommandListener;
import com.zalrerex.cloudlivepublish.whiteboard.DrawMessageDispatcher;

import org.json.JSONObject;

/**
 * 白板消息分发器
 */
public class WhiteboardCmdPresenterImpl extends BaseEmitter {
    private DrawMessageDispatcher messageHandler;
    private Handler handler;

    public WhiteboardCmdPresenterImpl(DrawCommandListener listener) {
        this.messageHandler = new DrawMessageDispatcher(listener);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void addEventListener() {
        if (socket != null) {
            socket.on("video:whiteboard", this);
        }
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) return;
        if (messageHandler == null || handler == null) return;
        for (int i = 0; i < args.length; i++) {
            JSONObject arg = (JSONObject) args[i];
            if (null != arg) {
                JSONObject jsonObj = arg.optJSONObject("args");
                // A payload without an args object ends the whole call, so later arguments in the
                // same call are not read.
                if (jsonObj == null) return;
                String message = jsonObj.optString("metadata");
                if (!TextUtils.isEmpty(message)) {
                    if (messageHandler != null && messageHandler.isValidMessage(message)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                parse(message, false);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Pending posts are cancelled first so that no queued parse runs after teardown.
        handler.removeCallbacksAndMessages(null);
        removeEventListener();
        socket = null;
        messageHandler = null;
    }


    public void parse(String message, boolean isLocal) {
        if (messageHandler != null) {
            messageHandler.handleMessage(message, isLocal);
        }

    }

    @Override
    public void removeEventListener() {
        if (socket != null) {
            socket.off("video:whiteboard", this);
        }
    }
}
