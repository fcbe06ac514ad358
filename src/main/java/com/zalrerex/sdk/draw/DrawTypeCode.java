/*
 * Maps the whiteboard's drawable type numbers 0 to 6 to the numeric type codes sent in the t field
 * of a draw message.
 */
package com.zalrerex.sdk.draw;

/**
 * 画笔类型数字码
 */

public final class DrawTypeCode {
    /**
     * The codes do not follow the type order: text (5) is 15, the dotted line (6) is 21 and the
     * path (0) is 25.
     */
    private static int TEXT_CODE = 15;
    /**
     * These fields are static but not final, so reassigning one changes every later toCode result.
     */
    private static int CIRCLE_CODE = 16;
    private static int RECTANGLE_CODE = 17;
    private static int LINE_CODE = 18;
    private static int ARROW_CODE = 19;
    private static int DOTTED_LINE_CODE = 21;
    private static int PATH_CODE = 25;

    /**
     * Type 3 gives 16. Any type outside 0 to 6, such as 7 or -1, matches no case and returns the
     * default 0.
     */
    public static int toCode(int drawType){
        int drawTypeCode = 0;
        switch (drawType){
            case 0:
                drawTypeCode = PATH_CODE;
                break;
            case 1:
                drawTypeCode = LINE_CODE;
                break;
            case 2:
                drawTypeCode = RECTANGLE_CODE;
                break;
            case 3:
                drawTypeCode = CIRCLE_CODE;
                break;
            case 4:
                drawTypeCode = ARROW_CODE;
                break;
            case 5:
                drawTypeCode = TEXT_CODE;
                break;
            case 6:
                drawTypeCode = DOTTED_LINE_CODE;
                break;
        }

        return drawTypeCode;
    }
}
