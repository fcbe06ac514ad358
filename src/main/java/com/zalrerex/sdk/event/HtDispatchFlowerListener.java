package com.zalrerex.sdk.event;

/**
 * 鲜花监听
 */
public interface HtDispatchFlowerListener {
    /**
     * @param num flowers the room has been given
     */
    void setFlowerNum(int num);

    /**
     * @param leftTime seconds until the user may send the next flower
     */
    void setFlowerLeftTime(int leftTime);

    void sendFlowerSuccess(String msg);
}
