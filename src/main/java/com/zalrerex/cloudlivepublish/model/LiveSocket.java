/*
 * Keeps one socket.io client at a time and carries state across URL switches. Event listeners live
 * in a map that open() replays onto each new socket, and connection listeners hear numbered states
 * that state() relays on the UI thread. Public socket methods synchronize on the instance, so
 * init, nextUrl and listener changes don't interleave; nextUrl runs from the library's
 * reconnect-failed event. Call init before connect or emit, since emit throws while no socket
 * exists. release drops the socket and both listener lists.
 */
package com.zalrerex.cloudlivepublish.model;

import com.zalrerex.cloudlivepublish.interfaces.OnSocketConnectListener;
import com.zalrerex.common.utils.HandlerUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live room's socket.io connection. init builds the socket for the first of the course's
 * URLs, with the access token as the handshake query "token"; connect opens it. socket.io
 * reconnects by itself up to the max reset count, then the next URL is tried. Event listeners are
 * kept here, so those added before init, or before a switch of URL, are on the socket too.
 */
public class LiveSocket {
    /**
     * Every listener added through on(), by event name. open() replays them onto each new socket,
     * so they survive URL switches.
     */
    private final Map<String, List<Emitter.Listener>> listeners = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, because state() iterates it on the UI thread while the add and remove methods
     * are not synchronized.
     */
    private final List<OnSocketConnectListener> connectionListeners = new CopyOnWriteArrayList<>();
    private List<String> urls = new ArrayList<>();
    private String token;
    /**
     * Index into urls of the socket now in use. Once it reaches urls.size(), no socket is built.
     */
    private int urlIndex;
    /**
     * Passed to socket.io as reconnectionAttempts. With the default Integer.MAX_VALUE, reconnect
     * attempts on one URL practically never end, so nextUrl runs only after setMaxResetCount
     * lowers it.
     */
    private int maxResetCount = Integer.MAX_VALUE;
    /**
     * Null before init, after release, once every URL is used up, or when a URL fails to parse.
     */
    private Socket socket;

    /**
     * Starts again at the first URL and builds its socket without connecting. The list is kept by
     * reference.
     */
    public synchronized void init(List<String> urls, String token) {
        this.urls = urls;
        this.token = token;
        urlIndex = 0;
        open();
    }

    /**
     * A new socket for the current URL, none when the URLs are used up.
     */
    private void open() {
        // Drops the old socket and all its handlers first, so no stale socket keeps reconnecting
        // or reporting.
        close();
        // Past the last URL the socket stays null, which nextUrl reports as reconnect failed.
        if (urlIndex >= urls.size()) {
            return;
        }
        IO.Options options = new IO.Options();
        // forceNew gives each socket its own manager, so the new URL's reconnect attempts start
        // from zero.
        options.forceNew = true;
        options.query = "token=" + token;
        options.reconnectionAttempts = maxResetCount;
        try {
            // A malformed URL leaves socket null and returns, without moving on to the next URL or
            // telling the listeners.
            socket = IO.socket(urls.get(urlIndex), options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        // Maps socket.io events to the numbered states. A connect timeout is reported the same way
        // as a connect error.
        socket.on(Socket.EVENT_CONNECT, state(3));
        socket.on(Socket.EVENT_CONNECT_ERROR, state(4));
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, state(4));
        socket.on(Socket.EVENT_RECONNECTING, state(2));
        // Fires once socket.io has used all reconnect attempts on this URL.
        socket.on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                nextUrl();
            }
        });
        // Replays the kept listeners, since close() removed every handler from the previous
        // socket.
        for (Map.Entry<String, List<Emitter.Listener>> event : listeners.entrySet()) {
            for (Emitter.Listener fn : event.getValue()) {
                socket.on(event.getKey(), fn);
            }
        }
    }

    /**
     * With two URLs: after the first fails, urlIndex becomes 1, a socket is built, listeners hear
     * reconnecting and it connects. If that one fails too, urlIndex becomes 2, open() leaves
     * socket null, and listeners hear reconnect failed.
     */
    private synchronized void nextUrl() {
        urlIndex++;
        open();
        if (socket == null) {
            state(5).call();
        } else {
            state(2).call();
            // The new socket connects at once, without waiting for the caller to call connect
            // again.
            socket.connect();
        }
    }

    private void close() {
        if (socket != null) {
            // off() with no arguments also removes the state relays, so the closed socket reports
            // nothing more.
            socket.off();
            socket.close();
            socket = null;
        }
    }

    /**
     * Tells the connection listeners on the UI thread: 1 connect, 2 reconnecting, 3 connected,
     * 4 connect failed, 5 reconnect failed.
     */
    private Emitter.Listener state(final int state) {
        // The post to the UI thread means listeners run off socket.io's thread and may run after
        // the state has already moved on.
        return new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (OnSocketConnectListener listener : connectionListeners) {
                            switch (state) {
                                case 1:
                                    listener.onConnect();
                                    break;
                                case 2:
                                    listener.onReconnecting();
                                    break;
                                case 3:
                                    listener.onConnectSuccess();
                                    break;
                                case 4:
                                    listener.onConnectFailed();
                                    break;
                                // Any value outside 1 to 4 falls through to here; only 5 is ever
                                // passed.
                                default:
                                    listener.onReconnectFailed();
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Does nothing before init or once the URLs are used up; otherwise listeners hear onConnect
     * before the socket opens.
     */
    public synchronized void connect() {
        if (socket != null) {
            state(1).call();
            socket.connect();
        }
    }

    /**
     * The socket is kept, not closed or nulled, and urlIndex is unchanged.
     */
    public synchronized void disConnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * False when no socket exists, as well as while one is disconnected.
     */
    public synchronized boolean connected() {
        return socket != null && socket.connected();
    }

    /**
     * Applies to the current manager now, and to every socket that open() builds later.
     */
    public synchronized void setMaxResetCount(int maxResetCount) {
        this.maxResetCount = maxResetCount;
        if (socket != null) {
            socket.io().reconnectionAttempts(maxResetCount);
        }
    }

    /**
     * Sent at once when connected, else when the socket connects; the last argument may be an Ack.
     */
    public synchronized void emit(String event, Object... args) {
        // Also throws after the URLs are used up, because the socket is then null.
        if (socket == null) {
            throw new IllegalStateException("socket未初始化");
        }
        socket.emit(event, args);
    }

    /**
     * Adding the same listener twice keeps it twice, and on a live socket registers it twice.
     */
    public synchronized void on(String event, Emitter.Listener fn) {
        if (!listeners.containsKey(event)) {
            listeners.put(event, new CopyOnWriteArrayList<Emitter.Listener>());
        }
        listeners.get(event).add(fn);
        if (socket != null) {
            socket.on(event, fn);
        }
    }

    public synchronized void off(String event, Emitter.Listener fn) {
        // List.remove drops only the first copy of fn from the kept list.
        if (listeners.containsKey(event)) {
            listeners.get(event).remove(fn);
        }
        if (socket != null) {
            socket.off(event, fn);
        }
    }

    /**
     * Removes every event listener; the connection listeners stay.
     */
    public synchronized void off() {
        // Removes handlers only for event names added through on(). The state relays set by open()
        // stay unless on() used the same event name.
        if (socket != null) {
            for (String event : listeners.keySet()) {
                socket.off(event);
            }
        }
        listeners.clear();
    }

    /**
     * Not synchronized; the copy-on-write list lets this run while state() iterates.
     */
    public void addOnConnectionListener(OnSocketConnectListener listener) {
        connectionListeners.add(listener);
    }

    public void removeOnConnectionListener(OnSocketConnectListener listener) {
        connectionListeners.remove(listener);
    }

    public void clearOnConnectionListener() {
        connectionListeners.clear();
    }

    /**
     * After release, init builds a new socket, but no event or connection listener remains on it.
     */
    public synchronized void release() {
        close();
        listeners.clear();
        connectionListeners.clear();
    }
}
