package com.zalrerex.cloudlivepublish.model.gson;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.model.bean.SpeedLine;

import java.io.Serializable;
import java.util.List;

/**
 * A push server of the entered course, with its accelerated lines (proxys); pushProxy names the
 * line in use (0 main, 1 the rtmpProxy line, 2 the room line).
 */
public class RtmpConfig implements Serializable {
    private int type;
    private String host;
    private String cdn;
    private int pushProxy;
    private List<SpeedLine> proxys;
    private RtmpProxy rtmpProxy;

    /**
     * Reads an rtmpProxy object.
     */
    public static RtmpProxy objectFromData(String str) {
        return new Gson().fromJson(str, RtmpProxy.class);
    }

    public int getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public String getCdn() {
        return cdn;
    }

    public int getPushProxy() {
        return pushProxy;
    }

    public List<SpeedLine> getProxys() {
        return proxys;
    }

    public RtmpProxy getRtmpProxy() {
        return rtmpProxy;
    }

    public static class RtmpProxy implements Serializable {
        public String id;
    }
}
