package com.zalrerex.sdk.module;

/**
 * 问题，或对 replyId 那个问题的回答
 */
public class QuestionEntity {
    public int id;
    /**
     * The question this one answers, 0 for a question.
     */
    public int replyId;
    public int xid;
    public String nickname;
    public String role;
    public String msg;
    public long time;
}
