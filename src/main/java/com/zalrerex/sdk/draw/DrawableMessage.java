/*
 * Serializes one whiteboard drawable into the compact JSON string that DrawSyncManager uploads,
 * together with its sender, page and time offset.
 */
package com.zalrerex.sdk.draw;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画笔消息包编码类
 */

public final class DrawableMessage {
    public static String encodeDrawable(String uid, int page, float startTime, CDrawable drawable) {
        String code;
        JSONObject object = new JSONObject();
        // A drawable of type 5 must be a CText, or the cast throws ClassCastException; every other
        // type uses its own encode.
        switch (drawable.getDrawType()) {
            case 5:
                //文本
                code = ((CText) drawable).encode();
                break;
            default:
                code = drawable.encode();
                break;
        }

        try {
            // uid must be a decimal integer, because the NumberFormatException from parseInt is
            // not caught here. If a put fails, the keys written so far are still returned.
            object.put("x", Integer.parseInt(uid));
            object.put("p", page);
            object.put("c", code);
            // The offset is sent as a string, so 3.4f becomes "3.4".
            object.put("st", startTime + "");
            object.put("t", DrawTypeCode.toCode(drawable.getDrawType()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
