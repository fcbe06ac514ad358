/*
 * Holds one ping result, an average round-trip time and a packet loss value, both settable after
 * construction.
 */
package com.zalrerex.cloudlivepublish.model.bean;

public class PingBean {
    /**
     * 平均延迟
     */
    private int avgRTT;
    /**
     * 丢包率
     */
    private float packetLoss;

    public PingBean(int avgRTT, float packetLoss) {
        this.avgRTT = avgRTT;
        this.packetLoss = packetLoss;
    }

    public int getAvgRTT() {
        return avgRTT;
    }

    public float getPacketLoss() {
        // A stored -0.0f compares equal to 0 and comes back as 0.0f. Every other value, NaN
        // included, is returned as is.
        return packetLoss == 0 ? 0 : packetLoss;
    }

    public void setAvgRTT(int avgRTT) {
        this.avgRTT = avgRTT;
    }

    public void setPacketLoss(float packetLoss) {
        this.packetLoss = packetLoss;
    }
}
