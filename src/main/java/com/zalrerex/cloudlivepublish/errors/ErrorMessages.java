/*
 * Turns numeric error codes into Chinese user messages from a fixed static table, with a generic
 * fallback for codes it does not know.
 */
package com.zalrerex.cloudlivepublish.errors;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * @description： 根据错误码返回文字提示信息
 */
public final class ErrorMessages {
    private static HashMap<Integer, String> messages = new HashMap<>();

    static {
        messages.put(101, "指定的 App ID 无效");
        messages.put(102, "指定的频道名无效");
        messages.put(1003, "启动摄像头失败");
        messages.put(1501,"摄像头没有使用权限");
        messages.put(1001, "加载媒体引擎失败");
        messages.put(110, "指定的 Channel Key 无效。一般是因为密钥生成的不对");
        messages.put(10,"RTC调用超时");
    }

    public static void putMessage(int key,String value){
    }

    public static String getErrorMessage(int errorCode) {
        // A code with no entry, or with empty text, returns 错误代码： followed by the code; for
        // example, 999 gives 错误代码：999.
        if (TextUtils.isEmpty(messages.get(errorCode))) {
            return "错误代码：" + errorCode;
        } else {
            return messages.get(errorCode);
        }
    }
}
