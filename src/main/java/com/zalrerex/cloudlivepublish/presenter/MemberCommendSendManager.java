/*
 * Sends member-management commands over the shared SocketManager connection and awards over HTTP,
 * reporting each result through a Callback. It is a lazily created singleton that holds
 * SocketManager's instance; destroy drops both, so the next getInstance call builds a fresh
 * object. Both emit overloads refuse when the socket is missing or disconnected, or when the
 * payload is empty. They turn each acknowledgement argument into its own onSuccess or onFail call
 * on the UI thread. kickMember and setMemberChatEnable wrap emit with fixed event names and the
 * uid as payload, while sendAward posts through ApiService and reads code and msg from the JSON
 * body.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.http.ApiService;
import com.zalrerex.cloudlivepublish.http.BaseObserver;
import com.zalrerex.cloudlivepublish.interfaces.Callback;
import com.zalrerex.common.utils.HandlerUtils;

import io.socket.client.Ack;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class MemberCommendSendManager {
    private SocketManager socketManager;
    /**
     * The field is volatile so that double-checked locking publishes a fully constructed instance
     * to other threads.
     */
    private static volatile MemberCommendSendManager instance;

    public static MemberCommendSendManager getInstance() {
        if (instance == null) {
            synchronized (MemberCommendSendManager.class) {
                if (instance == null) {
                    instance = new MemberCommendSendManager();
                }
            }
        }
        return instance;
    }

    private MemberCommendSendManager() {
        // The SocketManager is captured once here and used until destroy, so the connection state
        // is checked on this object at every emit.
        socketManager = SocketManager.getInstance();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // Callers still holding this object afterwards get the "disconnect" failure from every
        // emit, because socketManager is now null; only a new getInstance call creates a working
        // manager.
        socketManager = null;
        instance = null;
    }

    /**
     * A null or empty string payload is rejected before anything is sent.
     */
    public void emit(final String event, String data, final Callback callback) {
        if (socketManager == null || !socketManager.connected()) {
            if (callback != null) {
                callback.onFail(-1, "sokcet service is disconnect!");
            }
            return;
        }
        if (TextUtils.isEmpty(data)) {
            if (callback != null) {
                callback.onFail(-1, "数据不能为空");
            }
            return;
        }

        try {
            // The socket client calls this Ack when the server acknowledges, off the UI thread,
            // which is why the results are posted through HandlerUtils.
            socketManager.emit(event, data, new Ack() {
                @Override
                public void call(final Object... args) {
                    if (callback == null || args == null || args.length < 0) {
                        return;
                    }
                    HandlerUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 回执中 code 为 "0" 表示成功
                            for (Object obj : args) {
                                // Arguments that are not JSONObjects keep code "" and go to onFail
                                // with their toString. A JSONObject without a code field defaults
                                // to "0" and counts as success. For example, {"code":"1"} gives
                                // onFail(-1, "{\"code\":\"1\"}"). One acknowledgement carrying
                                // several arguments calls the callback once per argument.
                                String code = "";
                                if (obj instanceof JSONObject) {
                                    code = ((JSONObject) obj).optString("code", "0");
                                }
                                if (code.equals("0")) {
                                    callback.onSuccess(obj);
                                } else {
                                    callback.onFail(-1, obj.toString());
                                }
                            }
                        }
                    });
                }
            });
        } catch (Throwable ex) {
            // Any Throwable raised by the send, Errors included, is turned into onFail with its
            // toString.
            ex.printStackTrace();
            if (callback != null) {
                callback.onFail(-1, ex.toString());
            }
        }
    }

    /**
     * Same rules as the String overload, except that only null is rejected; an empty JSONObject is
     * still sent.
     */
    public void emit(final String event, JSONObject data, final Callback callback) {
        if (socketManager == null || !socketManager.connected()) {
            if (callback != null) {
                callback.onFail(-1, "sokcet service is disconnect!");
            }
            return;
        }
        if (data == null) {
            if (callback != null) {
                callback.onFail(-1, "数据不能为空");
            }
            return;
        }

        try {
            socketManager.emit(event, data, new Ack() {
                @Override
                public void call(final Object... args) {
                    if (callback == null || args == null || args.length < 0) {
                        return;
                    }
                    HandlerUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 回执中 code 为 "0" 表示成功
                            for (Object obj : args) {
                                String code = "";
                                if (obj instanceof JSONObject) {
                                    // As in the String overload, a JSONObject without a code field
                                    // counts as success.
                                    code = ((JSONObject) obj).optString("code", "0");
                                }
                                if (code.equals("0")) {
                                    callback.onSuccess(obj);
                                } else {
                                    callback.onFail(-1, obj.toString());
                                }
                            }
                        }
                    });
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onFail(-1, ex.toString());
            }
        }
    }


    public void kickMember(String uid, Callback callback) {
        // The uid itself is the whole payload, sent as a plain string.
        emit("member:kick", uid, callback);
    }


    public void setMemberChatEnable(String uid, boolean enable, Callback callback) {
        // The event defaults to disabling chat; only enable == true switches it to the enable
        // event.
        String event = "chat:disable";
        if (enable) {
            event = "chat:enable";
        }
        emit(event, uid, callback);
    }


    /**
     * 发送打赏
     * @param target_uid 目标用户id
     * @param number 奖励数量
     * @param type 奖励类型
     */
    public void sendAward(String target_uid, int number, int type, final Callback callback) {
        // This goes over HTTP rather than the socket, so it does not depend on the socket's
        // connection state.
        ApiService.sendAward("award", target_uid, number, type, new BaseObserver<ResponseBody>() {

            @Override
            public void onError(Throwable t) {
                // Transport errors are reported with the throwable's message.
                super.onError(t);
                if (callback != null) {
                    callback.onFail(-1, t.getMessage());
                }
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                super.onNext(responseBody);

                if (callback != null) {
                    try {
                        if (responseBody != null) {
                            // The body is read as a string and parsed. A body that is not JSON
                            // throws into the catch below and becomes onFail with the parse
                            // error's message.
                            JSONObject object = new JSONObject(responseBody.string());
                            String errCode = object.optString("code", "");
                            String msg = object.optString("msg", "");
                            // A missing code becomes "" and is treated as failure. On success, the
                            // server's msg is passed to onSuccess, not the body.
                            if (errCode.equals("0")) {
                                callback.onSuccess(msg);
                            } else {
                                callback.onFail(-1, msg);
                            }
                        } else {
                            callback.onFail(-1, "response is null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFail(-1, e.getMessage());
                    }
                }
            }
        });
    }

}
