package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.ChatBean;

import java.util.List;

/**
 * 聊天相关接口
 */
public interface IChat {

    interface ChatPresenter {
        void destroy();

        void sendMessage(String message, SendMessageCallback callback);

        void setUpdateChatListener(UpdateChatListener listener);
    }

    /**
     * code is the server's, or -10001 for an empty or unsent message, -10003 with no socket.
     */
    interface SendMessageCallback {
        void onSendMessageSuccess();

        void sendMessageFail(int code, String msg);
    }

    /**
     * The last messages of the room, oldest first, and how many of them are new.
     */
    interface UpdateChatListener {
        void onUpdateChatList(List<ChatBean> chatList, int newNum);
    }
}
