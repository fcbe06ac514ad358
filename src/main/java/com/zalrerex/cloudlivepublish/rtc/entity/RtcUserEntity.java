package com.zalrerex.cloudlivepublish.rtc.entity;

import com.google.gson.Gson;

/**
 * A user on the RTC stage: xid (1 is the teacher), uid, nickname, role, the audio and video
 * status (1 or 11 on), the whiteboard draw power (1 given) and the score.
 */
public class RtcUserEntity {
    private int xid;
    private String uid;
    private String nickname;
    private String role;
    private int video;
    private int audio;
    private int drawPower;
    private int score;

    public static RtcUserEntity parseData(String data) {
        return new Gson().fromJson(data, RtcUserEntity.class);
    }

    public int getXid() {
        return xid;
    }

    public boolean isAudioOpen() {
        return audio == 1 || audio == 11;
    }

    public boolean isVideoOpen() {
        return video == 1 || video == 11;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }

    void setDrawPower(int drawPower) {
        this.drawPower = drawPower;
    }

    void setScore(int score) {
        this.score = score;
    }
}
