package com.wangsu.quicsdk.msg.send;

/**
 * Stand-in for the Wangsu QUIC SDK's InitMsg message.
 */
public class QuicInitMsg {
}
