package com.zalrerex.cloudlivepublish.model.gson;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.model.bean.SpeedLine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reply of the start-live command: the live id and its push servers.
 */
public class LiveGson {
    public int code;
    public LiveData data;

    /**
     * null when the text is not such a reply.
     */
    public static LiveGson objectFromData(String str) {
        try {
            return new Gson().fromJson(str, LiveGson.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static class LiveData implements Serializable {
        public String liveid;
        public List<NewRtmpServerData> rtmpServers;

        /**
         * A push server: pushMode "ip", "dns" or "ngb"; type 1 and 4 name the NGB vendor; quic is
         * the encrypted key of the room line (pushProxy 2); rtmpProxy is the KCP line.
         */
        public static class NewRtmpServerData implements Serializable {
            public String host;
            public String hostGet;
            public String app;
            public String path;
            public String query;
            public String pushMode;
            public String ip;
            public String quic;
            public String cdn;
            public int type;
            public int pushProxy;
            public ArrayList<SpeedLine> proxys;
            public RtmpProxy rtmpProxy;
        }

        /**
         * A KCP tunnel end: nocomp 1 turns compression off.
         */
        public static class RtmpProxy implements Serializable {
            public String id;
            public String ip;
            public int port;
            public String key;
            public String crypt;
            public int nocomp;
        }
    }
}
