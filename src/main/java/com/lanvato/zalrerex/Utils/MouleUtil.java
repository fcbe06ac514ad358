/*
 * Builds the JSON replies a module method hands back to the host through UZModuleContext. A
 * success sends one object holding status true plus each given value. An error sends a
 * status-false object alongside a second object carrying msg, and code when given. A JSONException
 * while filling either object is only printed, and the reply is still sent with whatever was put
 * before it.
 */
package com.lanvato.zalrerex.Utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The module's replies, in the shapes of ZalreRexModule.callbackForSuccess/callbackForFailed:
 * success {status:true, ...values}; error {status:false} with {code, msg}.
 */
public class MouleUtil {

    public static void succes(UZModuleContext uzContext) {
        // Sends status true alone and passes false for deleteCallback.
        succes(uzContext, new HashMap<String, Object>(), false);
    }

    /**
     * @param deleteCallback handed to the host as it is
     */
    public static void succes(UZModuleContext uzContext, HashMap<String, Object> values, boolean deleteCallback) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            // JSONObject.put replaces an existing key, so a value keyed "status" overrides the
            // flag; for example, values {status:false} yields {status:false}.
            for (Map.Entry<String, Object> value : values.entrySet()) {
                ret.put(value.getKey(), value.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached even after a failed put, so the host always gets a reply.
        uzContext.success(ret, deleteCallback);
    }

    /**
     * The error holds msg only (none when msg is null).
     */
    public static void error(UZModuleContext uzContext, String msg) {
        JSONObject err = new JSONObject();
        try {
            err.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both error forms route through failed, so the status-false object is built in one place.
        failed(uzContext, err);
    }

    public static void error(UZModuleContext uzContext, int code, String msg) {
        JSONObject err = new JSONObject();
        try {
            err.put("code", code);
            err.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        failed(uzContext, err);
    }

    private static void failed(UZModuleContext uzContext, JSONObject err) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The status object and the error details go to the host as two separate objects, with
        // false for deleteCallback.
        uzContext.error(ret, err, false);
    }
}
