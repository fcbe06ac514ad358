package com.zalrerex.cloudlivepublish.rtc.sockets;

import com.zalrerex.cloudlivepublish.presenter.SocketManager;

import io.socket.emitter.Emitter;

/**
 * A listener of the class socket's events: it registers itself on the socket when built and comes
 * off it on destroy.
 */
public abstract class BaseEmitter implements Emitter.Listener {
    protected SocketManager socket;

    public BaseEmitter() {
        socket = SocketManager.getInstance();
        addEventListener();
    }

    protected abstract void addEventListener();

    protected abstract void removeEventListener();

    public void destroy() {
        removeEventListener();
        socket = null;
    }
}
