package com.zalrerex.cloudlivepublish.model.gson;

import com.google.gson.Gson;
import com.zalrerex.cloudlivepublish.model.bean.DocDataBean;

import java.util.List;

/**
 * The document list reply: code 0 and the documents, or a code and message.
 */
public class DocListGson {
    public int code;
    public String msg;
    public List<DocDataBean> data;

    /**
     * Null when the text is not such a reply.
     */
    public static DocListGson objectFromData(String str) {
        try {
            return new Gson().fromJson(str, DocListGson.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
