package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.interfaces.IChat;
import com.zalrerex.common.utils.HandlerUtils;

import io.socket.client.Ack;

import org.json.JSONObject;

/**
 * The server's answer to a sent message, on the UI thread: a code other than 0 fails with the
 * server's msg. The message itself comes back with the room's chat:send.
 */
class SendMessageAck implements Ack {
            private ChatPresenterImpl presenter;
            private IChat.SendMessageCallback callback;

            SendMessageAck(ChatPresenterImpl presenter, IChat.SendMessageCallback callback) {
                this.presenter = presenter;
                this.callback = callback;
            }

            @Override
            public void call(Object... args) {
                final JSONObject answer = args != null && args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        int code = answer.optInt("code", 0);
                        if (code == 0) {
                            callback.onSendMessageSuccess();
                        } else {
                            callback.sendMessageFail(code, answer.optString("msg"));
                        }
                    }
                });
            }
        }
