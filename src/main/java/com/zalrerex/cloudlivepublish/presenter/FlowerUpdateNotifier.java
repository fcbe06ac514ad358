package com.zalrerex.cloudlivepublish.presenter;

/**
 * Hands the chat list and the count of new messages to the listener.
 */
class FlowerUpdateNotifier implements Runnable {
            private ChatPresenterImpl presenter;

            FlowerUpdateNotifier(ChatPresenterImpl presenter) {
                this.presenter = presenter;
            }

            @Override
            public void run() {
                if (presenter.updateChatListener != null) {
                    presenter.updateChatListener.onUpdateChatList(presenter.chatList, presenter.addedCount);
                }
            }
        }
