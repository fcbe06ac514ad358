package io.agora.rtc.live;

import java.util.ArrayList;

/**
 * Stand-in for the RTC engine's CDN mix layout (the RTC engine cannot be had): the canvas size and
 * bitrate, the extra info carried with the stream and each user's place on the canvas.
 */
public class LiveTranscoding {
    public int width;
    public int height;
    public int videoBitrate;
    public String userConfigExtraInfo;
    private ArrayList<TranscodingUser> users = new ArrayList<>();

    public static class TranscodingUser {
        public int uid;
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public void setUsers(ArrayList<TranscodingUser> users) {
        this.users = users;
    }
}
