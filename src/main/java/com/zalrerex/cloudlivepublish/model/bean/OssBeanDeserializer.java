/*
 * Gson adapter that turns a JSON object into an OssBean and yields null for any other JSON shape,
 * such as an array or a string.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

final class OssBeanDeserializer implements JsonDeserializer<UploadServerBean.OssBean> {
    /**
     * A fresh Gson with no registered adapters does the read, so this adapter is not invoked again
     * for the same value.
     */
    @Override
    public final UploadServerBean.OssBean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        //过滤非UploadServerBean.OssBean数据
        return json.isJsonObject() ? new Gson().fromJson(json, typeOfT) : null;
    }
}
