package com.zalrerex.sdk.module;

import java.util.List;

/**
 * 抽奖结果
 */
public class LotteryResult {
    public List<RoomInfo.User> winners;
    /**
     * Whether this user is among the winners.
     */
    public boolean isWinner;
}
