package com.dorrobex.zalrerex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zalrerex.sdk.HtSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The student module as the host calls it: jsmethods with their JSON arguments, the replies they
 * send, on the seed's course 5001 with student 2001's room token; the teacher is played by a
 * socket client in the same room.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZalreRexModuleTest {
    private PlatformServer server;
    private Activity activity;
    private UZWebView webView;
    private ZalreRexModule module;
    private Socket teacher;
    /** The replies that reached JS, as "method {json}". */
    private final List<String> replies = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        module = new ZalreRexModule(webView);
    }

    @After
    public void tearDown() {
        HtSdk.getInstance().release();
        if (teacher != null) {
            teacher.disconnect();
        }
        server.stop();
    }

    private void call(final String method, String args) throws Exception {
        UZModuleContext context = new UZModuleContext(new JSONObject(args), (success, ret, err, delete) -> replies.add(method + " " + ret));
        ZalreRexModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
    }

    /** Lets the main looper run until a reply starts with the text; returns it. */
    private String await(String start) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (replies) {
                for (String reply : replies) {
                    if (reply.startsWith(start)) {
                        replies.remove(reply);
                        return reply;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + start + " in " + replies);
    }

    /** The student enters the room with the seed token, then the teacher's client joins it. */
    private void enter() throws Exception {
        call("setLiveListener", "{}");
        call("init", "{\"videoRect\":{\"w\":320,\"h\":180},\"whiteBoardRect\":{\"y\":180,\"w\":320,\"h\":240},\"accessToken\":\"s-2001-5001\"}");
        assertEquals("init {\"status\":true}", await("init"));
        await("setLiveListener {\"event\":\"onLaunch\"}");
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + server.state.issueToken("1001", "teacher", "5001");
        teacher = IO.socket(server.socketUrl(), options);
        teacher.connect();
        for (int i = 0; i < 500 && !teacher.connected(); i++) {
            Thread.sleep(10);
        }
    }

    private void teacherEmits(String event, String json) throws Exception {
        teacher.emit(event, new JSONObject(json));
    }

    private Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The first row of the column that is red, or -1. */
    private static int redRow(Bitmap bitmap, int x) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (bitmap.getPixel(x, y) == Color.RED) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void initShowsTheRoomTheMembersAndTheTeachersLine() throws Exception {
        call("setOnUserEventListener", "{\"cmdType\":\"MEMBER_TOTAL\"}");
        enter();
        await("setOnUserEventListener {\"result\":[2]}");
        call("getRoomInfo", "{}");
        JSONObject room = new JSONObject(await("getRoomInfo").substring("getRoomInfo ".length()));
        assertEquals("5001 Algebra I Student Wang Teacher Li wait", room.getString("roomid") + " " + room.getString("liveTitle") + " "
                + room.getJSONObject("user").getString("nickname") + " " + room.getJSONObject("zhuBo").getString("nickname") + " " + room.getString("action"));
        call("getInitLiveStatus", "{}");
        assertEquals("getInitLiveStatus {\"status\":false}", await("getInitLiveStatus"));

        teacherEmits("cmd", "{\"t\":51,\"p\":10001,\"c\":\"|10001|0|1.0,0,0,1.0,0,0|16777215|1\",\"x\":\"1001\",\"st\":\"1.0\"}");
        teacherEmits("cmd", "{\"t\":18,\"p\":10001,\"c\":\"l1|1|16711680|8.0|0.0,300.0,800.0,300.0\",\"x\":\"1001\",\"st\":\"2.0\"}");
        RelativeLayout window = webView.getWindow();
        View board = window.getChildAt(0);
        View video = window.getChildAt(1);
        Bitmap shown = null;
        for (int i = 0; i < 300 && (shown == null || redRow(shown, 160) < 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            shown = draw(board);
        }
        // the page, 800 units wide, fills the board's 312 px inside its border: the line at 300 runs at 117 px
        assertEquals(116, redRow(shown, 160), 2);
        assertEquals(Color.WHITE, shown.getPixel(160, 60));
        assertEquals(320, video.getWidth());

        video.performClick();
        assertEquals("init {\"eventType\":\"videoTouch\"}", await("init"));
    }
}
