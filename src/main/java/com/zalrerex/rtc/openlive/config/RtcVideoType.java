/*
 * Integer tags that tell a local video view apart from a remote one.
 */
package com.zalrerex.rtc.openlive.config;

public class RtcVideoType {

    public static int VIDEO_LOCAL = 0;
    public static int VIDEO_REMOTE = 1;
}
