/*
 * Keeps one process-wide ConnectivityMonitor and a shared listener list. start creates the monitor
 * lazily with a ConnectivityDispatcher and registers it; stop clears the listeners, unregisters
 * and drops it.
 */
package com.zalrerex.cloudlivepublish.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class NetworkMonitor {
    static List<ConnectivityMonitor.ConnectivityListener> listeners = new ArrayList<>();
    private static ConnectivityMonitor monitor;

    public static void stop() {
        if (monitor != null) {
            listeners.clear();
            monitor.unregister();
            monitor = null;
        }
    }

    public static void start(Context context) {
        // start registers again on each call, even when the monitor already exists.
        if (monitor == null) {
            monitor = new ConnectivityMonitor(context, new ConnectivityDispatcher());
        }
        monitor.register();
    }

    public static void addListener(ConnectivityMonitor.ConnectivityListener listener) {
        // A listener already in the list is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static boolean isConnected() {
        // Reports false whenever start has not been called or stop has run.
        return monitor == null ? false : monitor.isConnected();
    }
}
