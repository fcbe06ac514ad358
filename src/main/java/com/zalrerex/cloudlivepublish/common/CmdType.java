/*
 * Holds the numeric command types and operation codes written into live commands, and maps
 * whiteboard drawable types to command types.
 */
package com.zalrerex.cloudlivepublish.common;

/**
 * @description：指令类型
 */
public class CmdType {
    /**
     * These fields are public, static and not final, so every builder reads whatever value they
     * hold when it runs.
     */
    public static int DRAW_TEXT = 15;//画笔指令，画文字
    public static int DRAW_CIRCLE = 16;//画笔指令，画圆
    public static int DRAW_RECT = 17;//画笔指令，画矩形
    public static int DRAW_LINE = 18;//画笔指令，画线
    public static int DRAW_ARRAW = 19;//画笔指令，画箭头
    public static int DRAW_DOTTED_LINE = 21;//画笔指令，画虚线
    public static int DRAW_OPT = 25;//画笔指令，操作
    public static int ADD_IMAGE = 11;//图片指令，上传图片
    public static int SLIDER_GOTO_PAGE = 51;//幻灯片指令，翻页
    public static int SLIDER_PRELOAD_PAGE = 1111;//预加载
    public static int OPEN_CAMERA = 101;//打开摄像头
    public static int CLOSE_CAMERA = 102;//关闭摄像头
    public static int START_CAMERA_VIDEO = 103;//开始推送摄像头流
    public static int STOP_CAMERA_VIDEO = 104;//停止推送摄像头流
    /**
     * OPT_CODE_LOAD_PAGE, OPT_CODE_PRELOAD_NEXT_PAGE and OPT_CODE_PRELOAD_CLEAR_DRAW fill the
     * operation field of the content string, while OPT_CODE__PAGE_CLEAN is used as the t value of
     * clearPage.
     */
    public static int OPT_CODE_LOAD_PAGE = 0;//加载文档
    public static int OPT_CODE__PAGE_CLEAN = 1;//清除画笔
    public static int OPT_CODE_PRELOAD_NEXT_PAGE = 8;//预加载绘制
    public static int OPT_CODE_PRELOAD_CLEAR_DRAW = 3;//清除ppt

    // 操作0, 线1, 框2, 圈3, 箭头4, 文字5, 虚线6, 图片7
    public static int getDrawType(int type) {
        // Maps types 0 to 7 in the order of the list above; for example, 1 gives DRAW_LINE 18 and
        // 7 gives ADD_IMAGE 11. Any other value returns 0.
        int drawClassName = 0;
        switch (type) {
            case 0:
                drawClassName = CmdType.DRAW_OPT;
                break;
            case 1:
                drawClassName = CmdType.DRAW_LINE;
                break;
            case 2:
                drawClassName = CmdType.DRAW_RECT;
                break;
            case 3:
                drawClassName = CmdType.DRAW_CIRCLE;
                break;
            case 4:
                drawClassName = CmdType.DRAW_ARRAW;
                break;
            case 5:
                drawClassName = CmdType.DRAW_TEXT;
                break;
            case 6:
                drawClassName = CmdType.DRAW_DOTTED_LINE;
                break;
            case 7:
                drawClassName = CmdType.ADD_IMAGE;
                break;

        }
        return drawClassName;
    }
}
