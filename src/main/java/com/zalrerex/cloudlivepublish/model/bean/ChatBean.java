package com.zalrerex.cloudlivepublish.model.bean;

/**
 * A chat message or a flower of the room. a is 1 when the sender shows an own avatar; attr.v is
 * that avatar's version.
 */
public class ChatBean {
    public int a;
    public int xid;
    public String role;
    public String avatar;
    public String msg;
    public Attr attr;

    public static class Attr {
        public String v;
    }
}
