/*
 * Handles the reply to a stored-command fetch: the body is read as JSON, and when its code is 0
 * each element of its data array is handed to the callback, one drawing command per call. Failures
 * are reported twice, to the optional callback and to ErrorMessages, with 10006 for a failed
 * request and 10007 for a body that cannot be read or parsed.
 */
package com.zalrerex.cloudlivepublish.whiteboard;

import android.text.TextUtils;

import com.zalrerex.cloudlivepublish.errors.ErrorMessages;
import com.zalrerex.cloudlivepublish.http.BaseObserver;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommandResponseObserver extends BaseObserver {
    private CommandRequest.CommandCallback callback;

    CommandResponseObserver(CommandRequest request, CommandRequest.CommandCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void onError(Throwable e) {
        if (callback != null) {
            callback.getCommandError(10006, e.getMessage());
        }
        ErrorMessages.putMessage(10006, e.getMessage());
    }

    @Override
    public final void onNext(Object responseObject) {
        String body;
        ResponseBody responseBody = (ResponseBody) responseObject;
        try {
            body = responseBody.string();
            JSONObject reply = new JSONObject(body);
            // Any non-zero code ends here without calling the callback for success or error. A
            // missing data array makes array.length() throw, and the catch below turns that into a
            // 10007 error.
            if (reply.optInt("code") == 0) {
                JSONArray array = reply.optJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    String data = array.optString(i);
                    JSONObject command = new JSONObject(data);
                    int type = command.optInt("t");
                    if (type == 31) {  //d可能是数组，也可能是数组的json串
                        JSONArray batch = command.optJSONArray("d");
                        // Example: {"t":31,"d":["{...}","{...}"]} yields two success callbacks. A
                        // d of "[\"{...}\"]" is parsed first and yields one. An empty or absent d
                        // skips the element.
                        if(batch == null){
                            String batchText = command.optString("d", "");
                            if(!TextUtils.isEmpty(batchText)){
                                batch = new JSONArray(batchText);
                            }else {
                                continue;
                            }
                        }

                        for (int m = 0; m < batch.length(); m++) {
                            if (callback != null) {
                                callback.getCommandSuccess(batch.optString(m));
                            }
                        }
                    }else {
                        // Other types are forwarded whole, as the element's own JSON text.
                        if(callback != null){
                            callback.getCommandSuccess(data);
                        }
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.getCommandError(10007, e.getMessage());
            }
            ErrorMessages.putMessage(10007, e.getMessage());
        }
    }
}
