package com.wangsu.quicsdk;

/**
 * Stand-in for the Wangsu QUIC SDK's key validation listener.
 */
public interface ValidListener {
    void onComplete(int code, String message);

    void onError(int code, String message);

    void onInfo(int code, String message);
}
