/*
 * Turns chat events from the socket into ChatBean entries on the presenter's chat list. Each
 * argument's "args" object is parsed with the presenter's Gson, and entries that fail to parse are
 * skipped. The rest get their avatar resolved against the logged-in user and are counted in
 * addedCount. The list is then cut to maxChatSize, and ChatUpdateNotifier runs on the UI thread.
 */
package com.zalrerex.cloudlivepublish.presenter;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.ChatBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.common.utils.HandlerUtils;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

class ChatSendListener implements Emitter.Listener {
            private ChatPresenterImpl presenter;

            ChatSendListener(ChatPresenterImpl presenter) {
                this.presenter = presenter;
            }

            @Override
            public void call(Object... args) {
                if (args == null || args.length <= 0) return;
                // addedCount is reset for each event batch, so it counts only the messages this
                // call adds.
                presenter.addedCount = 0;
                JSONObject data;
                ChatBean tempChat = null;
                UserBean userBean = DataRepository.getUser();
                for (Object arg : args) {
                    data = ((JSONObject) arg).optJSONObject("args");
                    if (data == null || TextUtils.isEmpty(data.toString())) continue;
                    tempChat = null;
                    try {
                        String chatString = data.toString();
                        tempChat = presenter.gson.fromJson(chatString, ChatBean.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tempChat != null) {
                        ChatPresenterImpl.resolveAvatar(userBean, tempChat);
                        presenter.chatList.add(tempChat);
			            presenter.addedCount++;
                    }
                }

                // Trims from the front, where the oldest entries are: with 3 entries over
                // maxChatSize, index 0 is removed three times. A sub of zero or less removes none.
                int sub = presenter.chatList.size() - ChatPresenterImpl.maxChatSize;
                for (int i = 0; i < sub; i++) {
                    presenter.chatList.remove(0);
                }
                // The notifier reads chatList and addedCount when it runs on the UI thread, not as
                // they are here.
                HandlerUtils.runOnUiThread(new ChatUpdateNotifier(presenter));
            }
        }
