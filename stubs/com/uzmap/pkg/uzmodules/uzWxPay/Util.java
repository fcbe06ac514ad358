package com.uzmap.pkg.uzmodules.uzWxPay;

import android.content.Context;

/**
 * Stand-in for the host's WeChat Pay module utilities (the hybrid-app engine cannot be had). The
 * app id is the setting (system property) {@code zalrerex.wx.appid}.
 */
public class Util {
    public static String getAppId(Context context) {
        return System.getProperty("zalrerex.wx.appid", "");
    }
}
