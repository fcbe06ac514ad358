package com.wangsu.quicsdk.msg.send;

/**
 * Stand-in for the Wangsu QUIC SDK's PauseMsg message.
 */
public class QuicPauseMsg {
}
