package com.zalrerex.cloudlivepublish.presenter;

/**
 * Hands the chat list and the count of new messages to the listener.
 */
class ChatUpdateNotifier implements Runnable {
            private ChatPresenterImpl presenter;

            ChatUpdateNotifier(ChatPresenterImpl presenter) {
                this.presenter = presenter;
            }

            @Override
            public void run() {
                if (presenter.updateChatListener != null) {
                    presenter.updateChatListener.onUpdateChatList(presenter.chatList, presenter.addedCount);
                }
            }
        }
