/*
 * Keeps the room's question-and-answer list in step with the socket and sends the teacher's
 * answers. setUpdateQAListener calls destroy first, so it drops the earlier subscriptions and
 * entries before it subscribes one shared listener to both question events. That listener parses
 * each payload into qaList on the socket's thread, then gives the whole list and the count of new
 * entries to the UI listener on the UI thread. sendMessage checks the content and the connection
 * before it emits, and it reports the result to the caller's callback or to the one given to the
 * constructor.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.interfaces.IQA;
import com.zalrerex.cloudlivepublish.model.bean.QABean;
import com.zalrerex.common.utils.HandlerUtils;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 问答: the room's questions ("question:ask") and answers ("question:reply") while a listener is
 * set, and the teacher's answers. destroy stops listening and empties the list; the presenter can
 * be given a listener again.
 */
public class QAPresenterImpl implements IQA.QAPresenter {
    private final IQA.SendMessageCallback defaultCallback;
    private IQA.UpdateQAListener updateQAListener;
    /**
     * The list is written on the socket's thread and read on the UI thread, and updateQAList
     * receives this same list object, so a copy-on-write list lets readers iterate while new
     * entries are added.
     */
    private final List<QABean> qaList = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();

    private final Emitter.Listener qaListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            int added = 0;
            for (Object arg : args) {
                // An arg counts only if it is a JSONObject with an "args" object; anything else is
                // skipped and not counted. For example, one valid payload and one string give
                // added = 1.
                JSONObject data = arg instanceof JSONObject ? ((JSONObject) arg).optJSONObject("args") : null;
                if (data != null) {
                    qaList.add(gson.fromJson(data.toString(), QABean.class));
                    added++;
                }
            }
            // The count goes into a final local for the anonymous Runnable. The listener is still
            // called when nothing was parsed, with newNum 0.
            final int newNum = added;
            HandlerUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is checked when the Runnable runs, not when it is posted, because
                    // destroy may set the listener to null in between.
                    if (updateQAListener != null) {
                        updateQAListener.updateQAList(qaList, newNum);
                    }
                }
            });
        }
    };

    /**
     * callback answers the sends that bring none.
     */
    public QAPresenterImpl(IQA.SendMessageCallback callback) {
        defaultCallback = callback;
    }

    @Override
    public void setUpdateQAListener(IQA.UpdateQAListener listener) {
        // Calling destroy first clears the old list and removes the old subscriptions, so a second
        // call does not subscribe the same listener twice.
        destroy();
        updateQAListener = listener;
        SocketManager.getInstance().on("question:ask", qaListener);
        SocketManager.getInstance().on("question:reply", qaListener);
    }

    @Override
    public void sendMessage(String content, String replyId, IQA.SendMessageCallback callback) {
        // The callback argument takes precedence, and the constructor's callback is used only when
        // it is null.
        final IQA.SendMessageCallback answer = callback != null ? callback : defaultCallback;
        if (TextUtils.isEmpty(content)) {
            answer.onSendMessageFail(-10001, "回答内容不能为空");
            return;
        }
        if (!SocketManager.getInstance().connected()) {
            answer.onSendMessageFail(-10003, "socket未连接");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            // A null or non-numeric replyId throws NumberFormatException here; the catch below
            // reports it as -10001 and nothing is emitted.
            data.put("replyId", Integer.parseInt(replyId));
            data.put("msg", content);
            SocketManager.getInstance().emit("question:reply", data, new Ack() {
                @Override
                public void call(Object... args) {
                    // A missing or non-JSON ack becomes an empty object, whose optInt default of 0
                    // makes the send count as a success.
                    final JSONObject reply = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                    HandlerUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int code = reply.optInt("code", 0);
                            if (code == 0) {
                                answer.onSendMessageSuccess();
                            } else {
                                answer.onSendMessageFail(code, reply.optString("msg"));
                            }
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            answer.onSendMessageFail(-10001, "发送失败");
        }
    }

    @Override
    public void destroy() {
        // destroy can also run before any listener was ever set; it then only clears an empty
        // list.
        SocketManager.getInstance().off("question:ask", qaListener);
        SocketManager.getInstance().off("question:reply", qaListener);
        updateQAListener = null;
        qaList.clear();
    }
}
