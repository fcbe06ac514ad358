package com.zalrerex.cloudlivepublish.model.gson;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;

/**
 * The document detail reply: code 0 and the document with its pages, or a code and message.
 */
public class DocDetailGson {
    public int code;
    public String msg;
    public DocDetailBean data;

    /**
     * Null when the text is not such a reply.
     */
    public static DocDetailGson objectFromData(String str) {
        try {
            return new Gson().fromJson(str, DocDetailGson.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
