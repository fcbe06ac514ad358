/*
 * Checks the text form that each whiteboard drawable kind reads and writes. The fields are joined
 * by '|': an id, a 0/1 flag, a colour int, a stroke width, then comma-separated coordinates; paths
 * use M, C and L commands with their numbers, and text adds two more '|' fields. Every valid
 * sample must come back unchanged through decode, transfer and encode. Each malformed sample must
 * make decode throw IllegalArgumentException.
 */
package com.zalrerex.whiteboard;

import com.zalrerex.whiteboard.drawable.CArrow;
import com.zalrerex.whiteboard.drawable.CCircle;
import com.zalrerex.whiteboard.drawable.CDottedLine;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CLine;
import com.zalrerex.whiteboard.drawable.CPath;
import com.zalrerex.whiteboard.drawable.CRectangle;
import com.zalrerex.whiteboard.drawable.CText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DrawableCodingTest {

    @Test
    public void eachKindDecodesWhatItEncodes() {
        String[][] cases = {
                {"path", "d1|1|65280|5.0|M,1.0,2.0,C,3.0,4.0,5.0,6.0,L,7.0,8.0"},
                {"line", "l1|1|255|2.0|1.0,2.0,3.0,4.0"},
                {"dotted", "o1|1|255|2.0|1.0,2.0,3.0,4.0"},
                {"arrow", "a1|1|255|2.0|1.0,2.0,3.0,4.0"},
                {"rect", "r1|0|16711680|3.0|1.0,2.0,30.0,40.0"},
                {"circle", "c1|1|0|3.0|1.0,2.0,30.0,40.0"},
                {"text", "t1|1|255|20.0|1.0,2.0|a|b"},
        };
        // The kind serves as the assertion message, so a failing round trip names its drawable.
        for (String[] c : cases) {
            CDrawable drawable = create(c[0]);
            drawable.decode(c[1]);
            // transfer runs between decode and encode, as it does for received drawables, so the
            // round trip also checks that transfer leaves the encoded fields unchanged.
            drawable.transfer();
            assertEquals(c[0], c[1], drawable.encode());
        }
    }

    @Test
    public void malformedContentIsRefused() {
        // The cases are: only three fields, a non-numeric colour, a rectangle with three
        // coordinates, a path with no command letter, a C command with one number, and text
        // missing its trailing fields.
        String[][] cases = {
                {"line", "l1|1|255"},
                {"line", "l1|1|red|2.0|1.0,2.0,3.0,4.0"},
                {"rect", "r1|1|255|2.0|1.0,2.0,3.0"},
                {"path", "d1|1|255|2.0|1.0,2.0"},
                {"path", "d1|1|255|2.0|M,1.0,2.0,C,3.0"},
                {"text", "t1|1|255|20.0|1.0,2.0"},
        };
        for (String[] c : cases) {
            try {
                create(c[0]).decode(c[1]);
                fail(c[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Any other kind, "text" included, falls through to CText.
     */
    private static CDrawable create(String kind) {
        switch (kind) {
            case "path": return new CPath();
            case "line": return new CLine();
            case "dotted": return new CDottedLine();
            case "arrow": return new CArrow();
            case "rect": return new CRectangle();
            case "circle": return new CCircle();
            default: return new CText();
        }
    }
}
