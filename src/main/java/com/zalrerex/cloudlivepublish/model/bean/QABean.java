package com.zalrerex.cloudlivepublish.model.bean;

/**
 * A question of the room, or the answer to the question replyId (0 for a question).
 */
public class QABean {
    public int id;
    public int replyId;
    public int xid;
    public String nickname;
    public String role;
    public String msg;
    public long time;
}
