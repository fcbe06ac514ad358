package com.zalrerex.cloudlivepublish.interfaces;

import com.zalrerex.cloudlivepublish.model.bean.QABean;

import java.util.List;

/**
 * 问答相关接口
 */
public interface IQA {

    interface QAPresenter {
        void setUpdateQAListener(UpdateQAListener listener);

        /**
         * 回答 replyId 那个问题
         */
        void sendMessage(String content, String replyId, SendMessageCallback callback);

        void destroy();
    }

    interface SendMessageCallback {
        void onSendMessageSuccess();

        void onSendMessageFail(int code, String msg);
    }

    /**
     * The room's questions and answers, oldest first, and how many of them are new.
     */
    interface UpdateQAListener {
        void updateQAList(List<QABean> qaList, int newNum);
    }
}
