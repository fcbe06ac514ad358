/*
 * Rebuilds the live document state from the initial session data. When the action is "start", each
 * declared field of the init-data object whose name contains "step" is read by reflection. The
 * first one holding text with a t of 51 decides the result, and its c text is split on '|' to find
 * a document URL. A URL saved by FabicRecoverManager wins over the one in the command. With a URL,
 * the document is loaded and DocLoadCallback receives the command content. Without one, the
 * callback gets the content and a null document straight away.
 */
package com.zalrerex.cloudlivepublish.whiteboard;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.model.DocumentModel;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.LiveInitInfo;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从初始化数据中恢复白板文档
 */
public final class RecoverDataLoader {

    /**
     * Optional; when it is null, the case with no document URL reports nothing.
     */
    RecoverCallback callback;

    /**
     * 从初始化数据中查找名称包含step的字段，
     * 解析出当前文档的信息，
     * 然后根据文档url请求文档详情
     *
     * @param liveInitInfo
     */
    public final void recoverFromInitData(LiveInitInfo liveInitInfo) {
        //只有在直播状态下才处理，在初始化参数中找出带有的json串

        if (!liveInitInfo.getInitData().getAction().equals("start")) {
            return;
        }

        // getDeclaredFields returns fields in no fixed order, so when several fields match, which
        // one is used is not fixed.
        Field[] fields = liveInitInfo.getInitData().getClass().getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {

            Field field = fields[i];
            field.setAccessible(true);
            String fieldName = field.getName();

            if (fieldName.contains("step")) {
                String stepJson = null;

                try {
                    stepJson = (String) field.get(liveInitInfo.getInitData());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // An empty field, or one without that text, is passed over and the search goes on.
                // Once a field matches, the method returns whatever happens next.
                if (!TextUtils.isEmpty(stepJson) && stepJson.contains("\"t\":51")) {

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(stepJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonObject == null) {
                        return;
                    }

                    int type = jsonObject.optInt("t");

                    if (type == 51) {
                        //存放页面数据的内容
                        String content = jsonObject.optString("c", "");

                        //文档的细节分割url
                        String[] parts = content.split("\\|");

                        if (parts == null || parts.length <= 0) {
                            return;
                        }

                        String docUrl = FabicRecoverManager.getDocUrl();

                        if (TextUtils.isEmpty(docUrl)) {
                            docUrl = parts[0];
                        }

                        if (TextUtils.isEmpty(docUrl)) {
                            if (callback != null) {
                                callback.onRecover(content, null);
                            }
                            return;
                        }

                        DocumentModel documentModel = new DocumentModel();
                        documentModel.loadDocumentByUrl(docUrl, new DocLoadCallback(this,content));
                        return;
                    }
                    return;
                }
            }
        }

    }

    public void setCallback(RecoverCallback callback) {
        this.callback = callback;
    }


    public interface RecoverCallback {
        void onRecover(String step, DocDetailBean docDetailBean);

        void failed(int status, String reason);
    }
}
