/*
 * Callback interface told when a lottery starts and, with its result, when it stops.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.LotteryResult;

public interface HtLotteryListener {
    void lotteryStart();

    void lotteryStop(LotteryResult lotteryResult);
}
