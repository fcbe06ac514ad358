/*
 * Delayed retry posted after a failed open; it calls tryReconnect, and a failed restart posts
 * another.
 */
package com.zalrerex.livepublish.publisher;

/**
 * 重连任务
 */
final class ReconnectTask implements Runnable {
    private PublisherConnectionListener listener;

    ReconnectTask(PublisherConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.publisher.tryReconnect();
    }
}
