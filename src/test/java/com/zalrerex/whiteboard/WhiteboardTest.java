/*
 * Drives a CloudWhiteBoardView laid out at 300 by 225 px inside a Robolectric activity, feeding it
 * MotionEvents and API calls and advancing the main looper after each step. The operate listener
 * records every drawable the view sends as "pageId:encoded" in sent. The undo and redo listeners
 * log each change of availability in editable. Together these let the tests check both what leaves
 * the board and what getDrawableList shows. The tests cover drawing and clamping lines in page
 * units, undo and redo, page turning, typed text and remote drawables rendered to a bitmap,
 * TextPresenter.buildUrlCandidates, and loading and scrolling a tall image page.
 */
package com.zalrerex.whiteboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CRectangle;
import com.zalrerex.whiteboard.drawable.CText;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.whiteboard.presenter.TextPresenter;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteboardTest {
    private CloudWhiteBoardView view;
    /**
     * Filled only by addDrawData, with one "pageId:encoded" string per drawable the view sends.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Each undo or redo availability callback, such as "undo true" or "redo false", in call order.
     */
    private final List<String> editable = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CloudWhiteBoardView(activity);
        // A 4:3 board 300 px wide: whiteboard pages are 800 units wide, so 0.375 px a unit.
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 225));
        // The drags and taps in every test rely on drawing being switched on.
        view.setIsDraw(true);
        // Only addDrawData records anything; the page and clearing callbacks are left empty.
        view.setOnOperateListener(new OnWhiteboardOperateListener() {
            public void addDrawData(int pid, CDrawable drawable) {
                sent.add(pid + ":" + drawable.encode());
            }

            public void addWhiteBoard(int pageType, int currentPageIndex) {
            }

            public void clearPPT(int currentPageIndex, int pptPageIndex) {
            }

            public void clearPage(int currentPageIndex) {
            }

            public void gotoPage(PageBean pageBean, int stepId, boolean force, float scrollY, float scale) {
            }
        });
        view.setOnUndoableEditListener(b -> editable.add("undo " + b));
        view.setOnRedoableEditListener(b -> editable.add("redo " + b));
        view.startCallOperateListener();
        // Lets tasks the view posted during setup run before each test starts.
        idle(300);
    }

    private void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every task that falls due within
        // that span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are the same instant for every event, and metaState is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(10);
    }

    /**
     * Draws with type 1 from 30,30 to 150,90 px through one midpoint. At 0.375 px a unit that is
     * page 80,80 to 400,240: 30 / 0.375 = 80, 150 / 0.375 = 400 and 90 / 0.375 = 240.
     */
    private void dragLine() {
        view.setDrawType(1);
        touch(MotionEvent.ACTION_DOWN, 30, 30);
        touch(MotionEvent.ACTION_MOVE, 90, 60);
        touch(MotionEvent.ACTION_MOVE, 150, 90);
        touch(MotionEvent.ACTION_UP, 150, 90);
    }

    /**
     * The drawables currently shown on the page, read from the watch layer.
     */
    private List<CDrawable> shown() {
        return view.getWatchFabricView().getDrawableList();
    }

    @Test
    public void lineDragLeavesOneLineAndIsSent() {
        // The first argument reappears as the pid in each sent entry, "10001:".
        view.addWhiteBoard(10001, true);
        idle(300);
        dragLine();
        assertEquals(1, shown().size());
        assertEquals(1, shown().get(0).getDrawType());
        // page units: pixels / 0.375
        assertEquals(1, sent.size());
        // After any prefix ending in _l and a numeric id come flag 1, colour 16711680, width 5.0
        // and the two end points in page units.
        assertTrue(sent.get(0), sent.get(0).matches("10001:\\S*_l\\d+\\|1\\|16711680\\|5\\.0\\|80\\.0,80\\.0,400\\.0,240\\.0"));
    }

    @Test
    public void undoRemovesTheLineAndRedoBringsItBack() {
        view.addWhiteBoard(10001, true);
        idle(300);
        dragLine();
        // Undo takes the line off the page and sends it again with flag 0; redo then sends it with
        // flag 1.
        view.undoDrawable();
        assertTrue(shown().isEmpty());
        assertTrue(sent.get(1), sent.get(1).contains("|0|"));
        view.redoDrawable();
        assertEquals(1, shown().size());
        assertTrue(sent.get(2).contains("|1|"));
        // Drawing enables undo; undo disables undo and enables redo; redo enables undo and
        // disables redo again.
        assertEquals("[undo true, undo false, redo true, undo true, redo false]", editable.toString());
    }

    @Test
    public void aLineOrArrowLiftedOutsideTheBoardIsSentEndingAtItsEdgeAsShown() {
        view.addWhiteBoard(10001, true);
        idle(300);
        // Type 1 draws a line and type 4 an arrow, and both are lifted at 400,300 px, beyond the
        // 300 by 225 board.
        for (int type : new int[]{1, 4}) {
            view.setDrawType(type);
            touch(MotionEvent.ACTION_DOWN, 30, 30);
            touch(MotionEvent.ACTION_MOVE, 400, 300);
            touch(MotionEvent.ACTION_UP, 400, 300);
        }
        // the 300x225 px board's corner is page point 800,600
        assertEquals(2, sent.size());
        for (String stroke : sent) {
            // Unclamped, 400,300 px would be about 1066.7,800 units; instead both kinds send the
            // board's corner as the end point.
            assertTrue(stroke, stroke.endsWith("|80.0,80.0,800.0,600.0"));
        }
    }

    @Test
    public void anImageUrlWithoutExtensionGetsTheOtherHostsOfItsGroup() {
        // The given URL comes first, followed by the same path and query on the group's other
        // host.
        assertEquals(Arrays.asList("http://a.example/doc/1/page?v=2", "http://b.example/doc/1/page?v=2"),
                TextPresenter.buildUrlCandidates("http://a.example/doc/1/page?v=2",
                        Collections.singletonList(Arrays.asList("a.example", "b.example")), false));
    }

    @Test
    public void pagesTurnAndStopAtTheEnds() {
        // Pages are indexed from 0, so the third page is index 2.
        view.addWhiteBoard(10001, true);
        view.addWhiteBoard(10002, false);
        view.addWhiteBoard(10003, false);
        idle(300);
        dragLine();
        assertTrue(view.nextPage());
        assertTrue(view.nextPage());
        // At the last page, nextPage returns false and the view stays where it is.
        assertFalse(view.nextPage());
        assertEquals(2, view.getCurrentPage());
        // The newly reached page shows none of the first page's drawables.
        assertTrue(shown().isEmpty());
        assertTrue(view.prePage());
        assertEquals(1, view.getCurrentPage());
        // gotoPage(0) succeeds and prePage at index 0 fails; gotoPage(3) is past the last index,
        // so it fails and the view stays on page 0.
        assertTrue(view.gotoPage(0));
        assertFalse(view.prePage());
        assertFalse(view.gotoPage(3));
        // the line drawn on the first page comes back with it
        assertEquals(0, view.getCurrentPage());
        assertEquals(1, shown().size());
    }

    @Test
    public void typedTextAndRemoteDrawableShowOnThePage() {
        view.addWhiteBoard(10001, true);
        idle(300);
        view.setPaintColor(Color.GREEN);
        // Type 5 places text, and the tap below sets where the green text starts.
        view.setDrawType(5);
        touch(MotionEvent.ACTION_DOWN, 20, 150);
        touch(MotionEvent.ACTION_UP, 20, 150);
        // A longer idle gives the editor dialog time to open before it is looked up.
        idle(400);
        // the tap opened the editor dialog: type, then tap beside the field
        FrameLayout editor = (FrameLayout) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The dialog's content frame holds the editor layout, whose first child is the EditText.
        editor = (FrameLayout) editor.getChildAt(0);
        ((EditText) editor.getChildAt(0)).setText("Hi");
        editor.performClick();
        // A drawable as it would arrive from another client: decoded, transferred, then added to
        // page 10001.
        CRectangle remote = new CRectangle();
        remote.decode("u2_r7|1|255|4.0|100.0,100.0,300.0,200.0");
        remote.transfer();
        remote.setIsClear(true);
        view.addDrawData(10001, remote);
        // The typed text was added first, so it sits at index 0 with the rectangle after it.
        assertEquals(2, shown().size());
        assertEquals("Hi", ((CText) shown().get(0)).getText());

        Bitmap page = Bitmap.createBitmap(300, 225, Bitmap.Config.ARGB_8888);
        // Draws the watch layer alone into a bitmap the size of the board.
        view.getWatchFabricView().draw(new Canvas(page));
        // the rectangle's left edge at 100 units is 37.5 px; the text starts at 20 px, 150 px
        assertEquals(Color.BLUE, page.getPixel(37, 55));
        // Asks for more than five exact green pixels in the 40 by 25 px box right of and below the
        // tap, which leaves room for antialiased edges.
        assertTrue(countPixels(page, 20, 150, 60, 175, Color.GREEN) > 5);

        // the same id sent hidden, as an undo elsewhere is, takes it away
        CRectangle undone = new CRectangle();
        undone.decode("u2_r7|0|255|4.0|100.0,100.0,300.0,200.0");
        view.addDrawData(10001, undone);
        assertEquals(1, shown().size());
    }

    @Test
    public void tallImagePageShowsAndScrollsToItsEnd() throws Exception {
        // A 400 by 1200 PNG written to the cache dir gives the page a real file path to load.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tall.png");
        Bitmap image = Bitmap.createBitmap(400, 1200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final boolean[] scrollable = new boolean[1];
        // Only canScroll is kept, and the loop below waits for it to turn true.
        view.setOnPageLayoutListener((offset, canScroll, fw, fh, vw, vh) -> scrollable[0] = canScroll);
        List<PageBean> pages = new ArrayList<>();
        pages.add(new PageBean(Collections.singletonList(file.getPath()), null, null, -1));
        view.addPageDatas(pages, false, true);
        // Waits up to 200 rounds: the real sleep gives work on other threads time to progress,
        // while idle runs whatever is posted back to the main looper.
        for (int i = 0; i < 200 && !scrollable[0]; i++) {
            idle(20);
            Thread.sleep(10);
        }
        // The image is loaded at its full 1200 px height rather than scaled down.
        assertEquals(1200, ((BitmapDrawable) view.getImageView().getDrawable()).getBitmap().getHeight());
        // The view's first child is the scrolling page whose scrollY is checked.
        View page = view.getChildAt(0);
        view.scrollDown();
        idle(200);
        // One scrollDown moves the page 100 px, within 1 px.
        assertEquals(100, page.getScrollY(), 1);
        // Eight more steps would reach 900 px, past the end, so scrolling stops at the bottom.
        for (int i = 0; i < 8; i++) {
            view.scrollDown();
            idle(200);
        }
        // 400x1200 fitted to 292.5 px wide is 878 px tall, in a 225 px view
        assertEquals(878 - 225, page.getScrollY(), 1);
        view.scrollUp();
        idle(200);
        // scrollUp from the bottom moves back 100 px: 653 - 100 = 553.
        assertEquals(878 - 325, page.getScrollY(), 1);
        // laid out again in a lower board, the picture is clipped in the centred layers' own frame
        view.getLayoutParams().height = 200;
        view.requestLayout();
        idle(300);
        // A positive left shows that after relayout the layer sits offset inside the board.
        assertTrue(view.getDrawFabricView().getLeft() > 0);
        assertEquals(0, view.getDrawFabricView().getClipBounds().left);
    }

    /**
     * Counts the pixels in the half-open box [left, right) by [top, bottom) whose ARGB value
     * equals color exactly.
     */
    private static int countPixels(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (bitmap.getPixel(x, y) == color) count++;
            }
        }
        return count;
    }
}
