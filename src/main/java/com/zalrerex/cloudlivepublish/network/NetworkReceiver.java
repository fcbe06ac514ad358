/*
 * Handles connectivity broadcasts for a ConnectivityMonitor by re-reading its connection state and
 * forwarding only real changes to its listener.
 */
package com.zalrerex.cloudlivepublish.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

final class NetworkReceiver extends BroadcastReceiver {
    private ConnectivityMonitor monitor;

    NetworkReceiver(ConnectivityMonitor monitor){
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(@NonNull Context context, Intent intent) {
        // The previous state is read before it is overwritten, so repeated broadcasts with an
        // unchanged state notify no one.
        boolean wasConnected = monitor.connected;
        monitor.connected = monitor.isConnected();
        if (wasConnected != monitor.connected) {
            if (Log.isLoggable("NetworkMoniter", Log.DEBUG)) {
                new StringBuilder("connectivity changed, isConnected: ").append(monitor.connected);
            }

            monitor.listener.onConnectivityChanged(monitor.connected);
        }
    }
}
