package com.zalrerex.cloudlivepublish.interfaces;

/**
 * The live socket's connection states, heard on the UI thread.
 */
public interface OnSocketConnectListener {
    /**
     * connect() was called
     */
    void onConnect();

    void onReconnecting();

    /**
     * every reconnect of every URL failed
     */
    void onReconnectFailed();

    void onConnectFailed();

    /**
     * connected, also after a reconnect
     */
    void onConnectSuccess();
}
