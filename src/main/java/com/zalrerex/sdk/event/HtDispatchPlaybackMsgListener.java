package com.zalrerex.sdk.event;

/**
 * 回放消息监听: the list of the messages that play time has passed changed.
 */
public interface HtDispatchPlaybackMsgListener {
    /**
     * @param position the index of the list's newest message, -1 when the list is empty
     */
    void getPlaybackMsgSuccess(int position);

    void getPlaybackMsgFail(String error);
}
