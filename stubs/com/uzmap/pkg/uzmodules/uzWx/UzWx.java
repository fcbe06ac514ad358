package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Stand-in for the host's WeChat module (the hybrid-app engine cannot be had): the page's listener
 * for a mini program opening the app, answered by the WeChat callback activity.
 */
public class UzWx {
    public static UZModuleContext miniToApp;
}
