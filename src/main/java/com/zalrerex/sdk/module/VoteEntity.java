/*
 * Data holder for one vote: its id, its title and the texts of its options.
 */
package com.zalrerex.sdk.module;

import java.util.List;

/**
 * 投票
 */
public class VoteEntity {
    public String vid;
    public String title;
    public List<String> opts;
}
