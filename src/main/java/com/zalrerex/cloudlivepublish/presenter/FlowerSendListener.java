/*
 * Turns flower events from the socket into chat entries. Each "args" object with a positive amount
 * is reshaped to the ChatBean form: sendtime moves into time, and the numeric chat flag is wrapped
 * in an object with enable and grant 0. The object is then parsed and given its avatar, and its
 * text is set to a prefix followed by one "[fl]" per flower. If any event counted, the list is
 * trimmed from the front to maxChatSize and FlowerUpdateNotifier runs on the UI thread.
 */
package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.ChatBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.common.utils.HandlerUtils;
import com.zalrerex.liblog.ZalreRexLogger;

import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

class FlowerSendListener implements Emitter.Listener {
            private ChatPresenterImpl presenter;

            FlowerSendListener(ChatPresenterImpl presenter) {
                this.presenter = presenter;
            }

            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) return;
                // The builder is made once per call and never reset. With amounts 2 and then 1 in
                // one batch, the second entry's text holds three [fl] tokens.
                StringBuilder sb = new StringBuilder("送给老师:");
                boolean isNeedAdd = false;
                presenter.addedCount = 0;

                try {
                    JSONObject data;
                    ChatBean tempChat = null;
                    UserBean userBean = DataRepository.getUser();
                    int flowerAmount;
                    for (Object arg : args) {
                        data = ((JSONObject) arg);
                        if (data == null) {
                            continue;
                        }
                        data = data.optJSONObject("args");
                        if (data == null) {
                            continue;
                        }
                        flowerAmount = data.optInt("amount", 0);
                        // An amount of 0 or less, or a missing amount, skips the event without
                        // marking the batch.
                        if (flowerAmount > 0) {
                            for (int i = 0; i < flowerAmount; i++) {
                                sb.append("[fl]");
                            }
                        } else {
                            continue;
                        }
                        // This is set before the JSON reshaping, so the list is trimmed and posted
                        // even if a later step fails for this event.
                        isNeedAdd = true;
                        data.remove("time");
                        data.put("time", data.optInt("sendtime", 0));

                        // getInt throws when chat is absent or not a number. The JSONException is
                        // caught outside the loop, so the remaining arguments are not processed.
                        int chatEnable = data.getInt("chat");
                        data.remove("chat");
                        JSONObject chat = new JSONObject();
                        chat.put("enable", chatEnable);
                        chat.put("grant", 0);
                        data.put("chat", chat);

                        tempChat = null;
                        try {
                            tempChat = presenter.gson.fromJson(data.toString(), ChatBean.class);
                        } catch (Exception e) {
                            ZalreRexLogger.e(e.getMessage());
                            e.printStackTrace();
                        }
                        if (tempChat != null) {
                            ChatPresenterImpl.resolveAvatar(userBean, tempChat);
                            tempChat.msg = sb.toString();
                            presenter.chatList.add(tempChat);
			                presenter.addedCount++;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isNeedAdd) {
                    int sub = presenter.chatList.size() - ChatPresenterImpl.maxChatSize;
                    for (int i = 0; i < sub; i++) {
                        presenter.chatList.remove(0);
                    }
                    HandlerUtils.runOnUiThread(new FlowerUpdateNotifier(presenter));
                }
            }
        }
