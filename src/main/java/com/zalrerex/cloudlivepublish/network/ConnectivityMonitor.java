/*
 * Tracks whether the device is online through the system connectivity broadcast. register stores
 * the current state in connected and installs a NetworkReceiver for the connectivity action.
 * unregister removes that receiver, and a repeat call of either method does nothing because each
 * checks receiver first. isConnected asks ConnectivityManager directly and works whether or not
 * the monitor is registered.
 */
package com.zalrerex.cloudlivepublish.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the connectivity broadcast and tells its listener when the device goes on or off line.
 */
public final class ConnectivityMonitor {
    private final Context context;
    final ConnectivityListener listener;
    boolean connected;
    private NetworkReceiver receiver;

    public ConnectivityMonitor(Context context, ConnectivityListener listener) {
        // Only the application context is kept, so the monitor does not keep the caller's own
        // context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void register() {
        if (receiver == null) {
            connected = isConnected();
            receiver = new NetworkReceiver(this);
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No manager or no active network counts as offline.
        return info != null && info.isConnected();
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }
}
