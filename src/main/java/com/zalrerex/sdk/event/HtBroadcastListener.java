/*
 * Receives broadcasts one at a time, each as a BroadcastEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.BroadcastEntity;

public interface HtBroadcastListener {
    void receiveBroadcast(BroadcastEntity entity);
}
