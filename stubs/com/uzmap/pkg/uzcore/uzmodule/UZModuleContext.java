package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the host's call context (the hybrid-app engine cannot be had): the JSON arguments of
 * one JavaScript call and its callback. A context may answer again and again; every reply is handed
 * to the host's {@link Replier} with its deleteCallback flag.
 */
public class UZModuleContext {

    /** Where the host receives the replies of a call. */
    public interface Replier {
        void reply(boolean success, JSONObject ret, JSONObject err, boolean deleteCallback);
    }

    private final JSONObject args;
    private final Replier replier;

    public UZModuleContext(JSONObject args, Replier replier) {
        this.args = args == null ? new JSONObject() : args;
        this.replier = replier;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public boolean optBoolean(String name) {
        return args.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return args.optBoolean(name, fallback);
    }

    public double optDouble(String name) {
        return args.optDouble(name, 0);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    public void success(JSONObject ret, boolean deleteCallback) {
        reply(true, ret, null, deleteCallback);
    }

    public void error(JSONObject ret, JSONObject err, boolean deleteCallback) {
        reply(false, ret, err, deleteCallback);
    }

    private void reply(boolean success, JSONObject ret, JSONObject err, boolean deleteCallback) {
        replier.reply(success, ret, err, deleteCallback);
    }
}
