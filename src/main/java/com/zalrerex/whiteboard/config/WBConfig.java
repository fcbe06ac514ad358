package com.zalrerex.whiteboard.config;

import java.util.List;

/**
 * Whiteboard state shared by the presenter, the tools and the command senders.
 */
public class WBConfig {
    //页面偏移
    public static float translate_x = 0;
    public static float translate_y = 0;
    //文档页指令比例（800/图片宽度）
    public static float cmdPPTRatio = 1f;
    //绘制比例（像素/页面单位）
    public static float cmdDrawRatio = 1f;
    //画布宽高（像素）
    public static int fabricViewWidth = 0;
    public static int fabricViewHeight = 0;
    // Page ids above this are whiteboard pages; the ones below are document pages.
    public static int WHITEBOARD_PID = 10000;
    //图片备用主机组
    public static List<List<String>> hostGroup = null;
    //绘制对象序号
    public static int DRAW_ID = 1;
    public static boolean isLiving = false;
}
