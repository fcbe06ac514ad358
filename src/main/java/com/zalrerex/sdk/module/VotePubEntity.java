package com.zalrerex.sdk.module;

import java.util.Map;

/**
 * 投票结果
 */
public class VotePubEntity {
    public String vid;
    public String title;
    /**
     * How many users voted.
     */
    public int total;
    /**
     * Votes per option.
     */
    public Map<String, Integer> result;
}
