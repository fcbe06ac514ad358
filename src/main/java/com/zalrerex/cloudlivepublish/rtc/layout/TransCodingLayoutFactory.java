/*
 * Maps a layout type code to a strategy bound to the canvas size: MULTI gives the nine-cell grid
 * and DOUBLE the side-by-side split.
 */
package com.zalrerex.cloudlivepublish.rtc.layout;

/**
 * 转码布局工厂
 */

public class TransCodingLayoutFactory {
    public final static int MULTI = 1;
    public final static int DOUBLE = 2;

    /**
     * 创建对应的转码布局器
     */
    public static TranscodingLayoutStrategy create(int type, int width, int height) {
        BaseTranscodingLayoutStrategy transcodingLayout = null;
        switch (type) {
            case MULTI:
                transcodingLayout = new DefaultTranscodingLayoutStrategy(width, height);
                break;
            case DOUBLE:
                transcodingLayout = new DoubleTranscodingLayoutStrategy(width, height);
                break;
            // Any other code leaves the result null, so callers must pass one of the two
            // constants.
            default:
                break;
        }
        return transcodingLayout;
    }
}
