package com.zalrerex.cloudlivepublish.network;

/**
 * Passes a connectivity change on to every listener added to NetworkMonitor.
 */
final class ConnectivityDispatcher implements ConnectivityMonitor.ConnectivityListener {
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        for (ConnectivityMonitor.ConnectivityListener listener : NetworkMonitor.listeners.toArray(new ConnectivityMonitor.ConnectivityListener[0])) {
            listener.onConnectivityChanged(isConnected);
        }
    }
}
