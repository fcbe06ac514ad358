package com.zalrerex.sdk.draw;

/**
 * 画笔类型数字码
 */

public final class DrawTypeCode {
    /**
     * The codes do not follow the type order: text (5) is 15, type 6 is 21 and type 0 is 25.
     */
    private static int TEXT_CODE = 15;
    private static int TYPE3_CODE = 16;
    private static int TYPE2_CODE = 17;
    private static int TYPE1_CODE = 18;
    private static int TYPE4_CODE = 19;
    private static int TYPE6_CODE = 21;
    private static int TYPE0_CODE = 25;

    /**
     * Maps draw types 0 to 6 to wire codes. Any other type yields 0.
     */
    public static int toCode(int drawType){
        int drawTypeCode = 0;
        switch (drawType){
            case 0:
                drawTypeCode = TYPE0_CODE;
                break;
            case 1:
                drawTypeCode = TYPE1_CODE;
                break;
            case 2:
                drawTypeCode = TYPE2_CODE;
                break;
            case 3:
                drawTypeCode = TYPE3_CODE;
                break;
            case 4:
                drawTypeCode = TYPE4_CODE;
                break;
            case 5:
                drawTypeCode = TEXT_CODE;
                break;
            case 6:
                drawTypeCode = TYPE6_CODE;
                break;
        }

        return drawTypeCode;
    }
}
