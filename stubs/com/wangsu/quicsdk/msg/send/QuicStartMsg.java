package com.wangsu.quicsdk.msg.send;

/**
 * Stand-in for the Wangsu QUIC SDK's message that starts the tunnel for a domain.
 */
public class QuicStartMsg {
    public final String domain;

    public QuicStartMsg(String domain) {
        this.domain = domain;
    }
}
