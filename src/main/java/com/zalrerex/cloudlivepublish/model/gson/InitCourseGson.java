/*
 * Parses the course initialization JSON into a websocket address, access token, xid, full mode,
 * stream settings and a list of RtmpConfig. RtmpProxy values pass through a nested adapter that
 * reads only their "id" field. That adapter yields null for any proxy element it cannot read, so
 * one bad proxy does not abort the whole parse.
 */
package com.zalrerex.cloudlivepublish.model.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zalrerex.cloudlivepublish.model.bean.StreamSetting;

import java.lang.reflect.Type;
import java.util.List;

public class InitCourseGson {
    private String websocket;
    private String access_token;
    private String xid;
    private int fullMode;
    private StreamSetting streamSetting;
    private List<RtmpConfig> rtmpConfig;

    /**
     * A new Gson with the adapter is built on each call. Malformed JSON still throws from
     * fromJson, since nothing is caught here.
     */
    public static InitCourseGson objectFromData(String str) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(RtmpConfig.RtmpProxy.class, new JsonArrayToJsonObjectAdapter())
                .create();

        return gson.fromJson(str, InitCourseGson.class);
    }


    public String getAccess_token() {
        return access_token;
    }

    public int getFullMode() {
        return fullMode;
    }

    public List<RtmpConfig> getRtmpConfig() {
        return rtmpConfig;
    }

    public StreamSetting getStreamSetting() {
        return streamSetting;
    }

    public String getWebsocket() {
        return websocket;
    }

    public String getXid() {
        return xid;
    }

    public void setStreamSetting(StreamSetting streamSetting) {
        this.streamSetting = streamSetting;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    static class JsonArrayToJsonObjectAdapter implements JsonDeserializer<RtmpConfig.RtmpProxy> {

        /**
         * Private, yet objectFromData can call it, because an enclosing class can reach a nested
         * class's private members.
         */
        private JsonArrayToJsonObjectAdapter() {
        }

        @Override
        public RtmpConfig.RtmpProxy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            RtmpConfig.RtmpProxy rtmpProxy = null;
            try {
                // If json is not an object, getAsJsonObject throws. If "id" is absent, ele is null
                // and getAsString throws. Both land in the catch and give null. For example,
                // {"id":5} gives id "5", and [1,2] gives null.
                JsonElement ele = json.getAsJsonObject().get("id");
                rtmpProxy = new RtmpConfig.RtmpProxy();
                rtmpProxy.id = ele.getAsString();
            }catch (Exception e){
                rtmpProxy = null;
            }
            return rtmpProxy;
        }
    }
}
