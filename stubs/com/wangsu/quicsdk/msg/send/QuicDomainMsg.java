package com.wangsu.quicsdk.msg.send;

/**
 * Stand-in for the Wangsu QUIC SDK's message that names the domains to accelerate.
 */
public class QuicDomainMsg {
    public final String[] domains;

    public QuicDomainMsg(String[] domains) {
        this.domains = domains;
    }
}
