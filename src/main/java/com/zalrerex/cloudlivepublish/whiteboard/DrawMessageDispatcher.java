/*
 * Filters incoming drawing-command JSON and routes it to a DrawCommandListener. handleMessage
 * parses the text, can drop commands the current user sent, and checks the type. dispatchCommand
 * then passes each drawable item to the listener's addDrawData with the command's page id. Batch
 * commands of type 31 are unpacked, so each nested command is delivered separately under the outer
 * page id. isValidMessage runs the same parse and type check without dispatching.
 */
package com.zalrerex.cloudlivepublish.whiteboard;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.DrawBean;

import org.json.JSONException;
import org.json.JSONObject;

public final class DrawMessageDispatcher {

    private DrawCommandListener listener;

    public DrawMessageDispatcher(DrawCommandListener whiteBoardView) {
        this.listener = whiteBoardView;
    }

    /**
     * json数据是否是可处理的绘制指令
     */
    private static boolean isValidCommand(JSONObject obj) {
        // t is read as text, so both 5 and "5" pass. Negative or non-numeric values are rejected
        // before parsing.
        String action = obj.optString("t");
        if (!TextUtils.isEmpty(action) && TextUtils.isDigitsOnly(action)) {
            int type = Integer.parseInt(action);
            // Accepted types are 51 to 99, 0 to 9, 1113, 161, and anything FileCache.isInRange
            // accepts. For example, 75 passes, while 120 passes only if FileCache.isInRange(120)
            // is true.
            boolean flag1 = (50 < type && type < 100);
            boolean flag2 = FileCache.isInRange(type);
            boolean flag3 = (type < 10);
            boolean flag4 = (type == 1113);
            boolean flag5 = (type == 161);
            return flag1 || flag2 || flag3 || flag4 || flag5;
        } else {
            return false;
        }
    }

    /**
     * 派发绘制指令
     */
    private void dispatchCommand(JSONObject obj) {
        if (!isValidCommand(obj) || listener == null) return;
        int type = obj.optInt("t");
        int pageId = obj.optInt("p", -1);
        String content = obj.optString("c");

        // A missing p defaults to -1, so commands without a page are dropped, and so are commands
        // with a negative page.
        if (pageId < 0) return;

        switch (type) {
            case 1:
            case 11:
            case 1113:
            case 1111:
                //这些指令在此不处理
                break;
            case 31:  //type=31时d中为一组指令
                DrawBean drawBean = DrawBean.objectFromData(obj.toString());
                if (drawBean != null && drawBean.d != null && drawBean.d.size() > 0) {
                    // A nested item that is not valid JSON is skipped and the rest are still
                    // delivered. Any p inside a nested item is ignored in favour of the outer
                    // pageId.
                    for (String str : drawBean.d) {
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            int drawType = jsonObject.optInt("t");
                            String drawContent = jsonObject.optString("c");
                            listener.addDrawData(pageId, drawType, drawContent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 51:
                obj.optString("hd", "f");
                break;
            default: {
                // A type admitted only by the other ranges in isValidCommand, and not by
                // FileCache.isInRange, reaches no listener call.
                if (FileCache.isInRange(type)) {
                    listener.addDrawData(pageId, type, content);
                }
            }
        }
    }

    public final void handleMessage(String msg, boolean isUpdateDataRecover) {
        if (TextUtils.isEmpty(msg)) return;
        JSONObject obj = null;
        try {
            obj = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Text that does not parse as JSON is logged and ignored.
        if (obj == null) return;

        // Used for stored commands replayed after recovery. A command whose x matches the
        // logged-in user's xid is dropped. With no user, no user xid or no x, the command is kept.
        if (isUpdateDataRecover) {
            //过滤自己发的指令
            String xid = obj.optString("x", "");
            if (!TextUtils.isEmpty(xid) &&
                    (!TextUtils.isEmpty(xid) && DataRepository.getUser() != null &&
                            !TextUtils.isEmpty(DataRepository.getUser().xid) && xid.equals(DataRepository.getUser().xid))) {
                return;
            }
        }

        //派发指令
        if (isValidCommand(obj)) {    //非法类型的指令，不派发指令
            dispatchCommand(obj);
        }
    }

    public final boolean isValidMessage(String msg) {
        if (TextUtils.isEmpty(msg)) return false;
        JSONObject obj = null;
        try {
            obj = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj != null && isValidCommand(obj);
    }
}
