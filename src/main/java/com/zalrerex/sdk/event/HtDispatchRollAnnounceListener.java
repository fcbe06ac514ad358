/*
 * Callback interface that receives each rolling notice as a RollEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.RollEntity;

public interface HtDispatchRollAnnounceListener {
    void receiveRollAnnounce(RollEntity entity);
}
