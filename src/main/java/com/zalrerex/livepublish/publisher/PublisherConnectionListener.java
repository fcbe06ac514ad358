/*
 * Turns the streaming core's connection callbacks into PublishStreamListener events, reading and
 * updating the publisher's package-visible reconnect state. A failed open either schedules a
 * ReconnectTask on the publisher's handler or stops streaming and reports failure. A write error
 * with code 9 starts a retry through tryReconnect.
 */
package com.zalrerex.livepublish.publisher;

import com.zalrerex.livestreaming.core.listener.RESConnectionListener;
import com.zalrerex.livestreaming.tools.LogTools;

/**
 * 封装的连接监听
 */
final class PublisherConnectionListener implements RESConnectionListener {
    final LivePublisher publisher;

    PublisherConnectionListener(LivePublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public final void onCloseConnectionResult(int result) {
        // Close results are not reported while a reconnect is in progress; result 0 counts as
        // success.
        if (!publisher.reconnecting && publisher.streamListener != null) {
            if (result == 0) {
                publisher.streamListener.onStreamCloseSuccess();
            } else {
                publisher.streamListener.onStreamCloseFail();
            }
        }
    }

    @Override
    public final void onOpenConnectionResult(int result) {
        if (result == 0) {
            boolean isReconnect = publisher.reconnecting;
            publisher.reconnecting = false;
            publisher.reconnectCount = 0;
            if (publisher.streamListener != null) {
                // Reconnect success needs both flags. A retry run that never had a successful open
                // reports onStreamOpenSuccess instead.
                if (isReconnect && publisher.reconnectSucceeded) {
                    publisher.streamListener.onStreamReconnectSuccess();
                } else {
                    publisher.streamListener.onStreamOpenSuccess();
                }
            }
            publisher.reconnectSucceeded = true;
        } else {
            //如果是自动重连，每隔一段时间尝试重连
            if (publisher.autoReconnect) {
                // Retries after reconnectIntervalMs, 2000 ms by default; the task's tryReconnect
                // decides whether the limit has been reached.
                publisher.handler.postDelayed(new ReconnectTask(this), publisher.reconnectIntervalMs);
            } else {
                try {
                    //如果之前有推流，再关闭推流
                    publisher.client.stopStreaming();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (publisher.streamListener != null) {
                    publisher.streamListener.onStreamOpenFail();
                }
            }
        }
    }

    @Override
    public final void onWriteError(int error) {
        //error for 9,then reconnect
        if (error == 9) {
            LogTools.e("onWriteError");
            synchronized (this) {
                // Serialized on this listener, so a second write error sees reconnecting once the
                // first has started a retry.
                if (publisher.publishing && !publisher.reconnecting) {
                    LogTools.e("reconnect");
                    publisher.tryReconnect();
                }
            }
        }
    }
}
