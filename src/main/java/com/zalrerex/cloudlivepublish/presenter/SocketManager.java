/*
 * Holds one process-wide LiveSocket behind a lazily created singleton and forwards connection,
 * event-listener and emit calls to it. Every forwarding method does nothing when the socket is
 * null, with two exceptions: connected reports false, and emit throws. destroy releases the socket
 * and clears the singleton, so a later getInstance builds a fresh manager with a new LiveSocket.
 * Any reference still held to the old manager becomes inert. init hands the server address list
 * and token to the socket.
 */
package com.zalrerex.cloudlivepublish.presenter;

import com.zalrerex.cloudlivepublish.interfaces.OnSocketConnectListener;
import com.zalrerex.cloudlivepublish.model.LiveSocket;

import io.socket.emitter.Emitter;

import java.util.List;

public class SocketManager {

    private static Object lock = new Object();

    private static SocketManager instance;
    private LiveSocket socket = new LiveSocket();

    private SocketManager() {
    }

    /**
     * Creates the manager on first use; the second null check inside the lock keeps two threads
     * that both saw null from each building one.
     */
    public static SocketManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SocketManager();
                }
            }
        }
        return instance;
    }

    public void addOnConnectionListener(OnSocketConnectListener listener) {
        if (socket != null) {
            socket.addOnConnectionListener(listener);
        }
    }

    public void clearOnConnectionListener() {
        if (socket != null) {
            socket.clearOnConnectionListener();
        }
    }

    public boolean connected() {
        return socket == null ? false : socket.connected();
    }

    public void conntect() {
        if (socket != null) {
            socket.connect();
        }
    }

    /**
     * After this the socket field is null, so every method on this object becomes a no-op except
     * emit, which throws. Clearing instance makes the next getInstance start over with a new
     * socket.
     */
    public void destroy() {
        if (socket != null) {
            socket.release();
            socket = null;
        }
        instance = null;
    }

    public void disConnect() {
        if (socket != null) {
            socket.disConnect();
        }
    }

    /**
     * Unlike the other forwarders, this throws a Throwable instead of ignoring the call once the
     * socket is released, so callers must catch it.
     */
    public void emit(String event, Object... args) throws Throwable {
        if (socket == null) {
            throw new Throwable("socket未初始化");
        }
        socket.emit(event, args);
    }

    public void init(List<String> ips, String token) {
        if (socket != null) {
            socket.init(ips, token);
        }
    }

    public void off() {
        if (socket != null) {
            socket.off();
        }
    }

    public void off(String event, Emitter.Listener fn) {
        if (socket != null) {
            socket.off(event, fn);
        }
    }

    public void on(String event, Emitter.Listener fn) {
        if (socket != null) {
            socket.on(event, fn);
        }
    }

    public void removeOnConnectionListener(OnSocketConnectListener listener) {
        if (socket != null) {
            socket.removeOnConnectionListener(listener);
        }
    }

    public void setMaxResetCount(int maxResetCount) {
        if (socket != null) {
            socket.setMaxResetCount(maxResetCount);
        }
    }
}
