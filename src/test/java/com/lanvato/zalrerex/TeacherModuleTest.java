/*
 * Drives ZalreRexModule the way the host page does. Each test builds a UZModuleContext from JSON
 * arguments and invokes the matching jsmethod_ method by reflection, and every reply lands in one
 * shared list. A PlatformServer started fresh in setUp serves the account, course, socket and
 * upload requests; tearDown shuts the live manager and RTC engine before onClean and stopping the
 * server. Replies often arrive later from other threads or posted tasks, so reply() alternates
 * between scanning the list and idling Robolectric's main looper, consuming the first match. Room
 * jobs need a login and checkAllowedToLive on a course before the live manager or RTC kit can
 * connect.
 */
package com.lanvato.zalrerex;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import standin.device.CameraDevice;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teacher module as the host runs it: each job is a jsmethod called with a UZModuleContext, and
 * what the module answers through it is checked, against the platform stand-in on the seed data.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherModuleTest {
    /**
     * A new server per test; its state field is also read directly to issue a student token and to
     * look up stored documents.
     */
    private PlatformServer server;
    private Activity host;
    private UZWebView webView;
    private ZalreRexModule module;
    /** Every reply, in order: "method success {ret}" or "method error {err}". */
    private final List<String> replies = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        // setup() takes EntranceActivity through create, start and resume, so the web view and
        // module below are attached to a live host activity.
        host = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        webView = new UZWebView(host);
        module = new ZalreRexModule(webView);
    }

    /** As the host closes the page: the live manager and RTC engine are shut, then the module cleans. */
    @After
    public void tearDown() throws Exception {
        // Runs even in tests that never opened a live view or RTC engine; whatever those calls
        // answer only goes into the reply list and is never checked.
        call("closeLiveView", "{}");
        call("destroyRtcEngineKit", "{}");
        module.onClean();
        server.stop();
    }

    private void call(String method, String args) throws Exception {
        // Each reply text is the method name followed by " success " and ret or " error " and err,
        // which is what lets tests match by prefix; the delete flag is ignored.
        UZModuleContext context = new UZModuleContext(new JSONObject(args),
                (success, ret, err, delete) -> replies.add(method + (success ? " success " + ret : " error " + err)));
        // The name must match a public jsmethod_ method taking exactly a UZModuleContext; a
        // misspelt name throws NoSuchMethodException, and anything the method throws comes out
        // wrapped in InvocationTargetException.
        ZalreRexModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
    }

    /** Runs the main looper until a reply starts with the text, at most 10 s, and takes it. */
    private String reply(String start) {
        // 500 rounds with a 20 ms sleep each bound the wait to about 10 s plus the time spent
        // idling.
        for (int i = 0; i < 500; i++) {
            for (String reply : replies) {
                if (reply.startsWith(start)) {
                    // Taking the match out means a later reply() with the same prefix waits for
                    // the next report, such as a listener's second call. The copy-on-write list
                    // lets this removal and adds from other threads happen without breaking the
                    // loop.
                    replies.remove(reply);
                    return reply;
                }
            }
            // Robolectric's main looper runs nothing on its own while the test thread waits;
            // idle() runs what is posted there, so callbacks posted to the main thread can reach
            // the list.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        throw new AssertionError("no reply " + start + " in " + replies);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * initCloudLive has to come before the login. Only the login reply is consumed; the
     * initCloudLive reply stays in the list.
     */
    private void login() throws Exception {
        call("initCloudLive", "{}");
        call("loginByUserId", "{\"userId\":\"1001\",\"password\":\"teach123\"}");
        reply("loginByUserId success");
    }

    /** Logs in, enters course 5001 and connects the room socket through the live manager. */
    private void enterRoom() throws Exception {
        login();
        call("checkAllowedToLive", "{\"courseId\":\"5001\"}");
        reply("checkAllowedToLive success");
        // setSocketConnectListener is registered before resumeLive, so the report of the
        // connection made on resume is heard.
        call("initLiveManager", "{\"rect\":{\"w\":320,\"h\":240}}");
        call("setSocketConnectListener", "{}");
        call("resumeLive", "{}");
        // Waits for that exact reply, status true with state 3, which is the state the tests take
        // as connected.
        reply("setSocketConnectListener success {\"status\":true,\"state\":3}");
    }

    @Test
    public void accountJobs() throws Exception {
        call("initCloudLive", "{}");
        assertEquals("initCloudLive success {\"status\":true}", reply("initCloudLive"));
        call("loginByUserId", "{\"userId\":\"1001\",\"password\":\"nope\"}");
        // A wrong password is answered as an error with code 10010.
        assertEquals("loginByUserId error {\"code\":10010,\"msg\":\"wrong user id or password\"}", reply("loginByUserId"));
        // login() calls initCloudLive a second time before logging in.
        login();
        call("isLogin", "{}");
        assertEquals("isLogin success {\"isLogin\":true}", reply("isLogin"));
        call("getID", "{}");
        assertEquals("getID success {\"ID\":\"1001\"}", reply("getID"));
        call("getUserInfo", "{}");
        assertTrue(reply("getUserInfo").contains("Teacher Li"));
        call("logout", "{}");
        call("isLogin", "{}");
        assertEquals("isLogin success {\"isLogin\":false}", reply("isLogin"));
        // The seeded token for user 1001 logs in again after the logout.
        call("loginByToken", "{\"token\":\"t-1001-seed\"}");
        assertEquals("loginByToken success {\"status\":true}", reply("loginByToken"));
    }

    @Test
    public void courseJobs() throws Exception {
        login();
        call("createCourse", "{\"courseName\":\"Geometry\",\"startTime\":\"2026-12-21 09:00:00\",\"endTime\":\"2026-12-21 10:00:00\"}");
        assertEquals("createCourse success {\"status\":true}", reply("createCourse"));
        call("loadCourses", "{}");
        // substring(20) drops "loadCourses success " (11 + 9 characters). courseList holds a
        // string, not an array, so it is parsed a second time.
        JSONArray courses = new JSONArray(new JSONObject(reply("loadCourses success").substring(20)).getString("courseList"));
        assertEquals("[Algebra I, Geometry]", "[" + courses.getJSONObject(0).getString("courseName") + ", "
                + courses.getJSONObject(1).getString("courseName") + "]");
        call("checkAllowedToLive", "{\"courseId\":\"42\"}");
        assertEquals("checkAllowedToLive error {\"msg\":\"no 42course\"}", reply("checkAllowedToLive"));
        call("checkAllowedToLive", "{\"courseId\":\"5001\"}");
        // The course data is nested as a string inside the reply, so its quotes appear escaped as
        // backslash-quote.
        assertTrue(reply("checkAllowedToLive").contains("\\\"courseId\\\":\\\"5001\\\""));
    }

    @Test
    public void settingsJobs() throws Exception {
        login();
        // The assertion below expects the getters' replies at positions 0 to 3. It therefore
        // relies on setBeauty and setGraffiti adding no reply, and on the getters answering in
        // call order.
        replies.clear();
        call("setBeauty", "{\"isOn\":true}");
        call("setGraffiti", "{}");
        call("getBeauty", "{}");
        call("getGraffiti", "{}");
        call("getAutoUpload", "{}");
        call("getCacheSize", "{}");
        assertEquals("[getBeauty success {\"status\":true,\"beauty\":true}, getGraffiti success {\"status\":true,\"graffiti\":false},"
                + " getAutoUpload success {\"status\":true,\"autoUpload\":true}]", replies.subList(0, 3).toString());
        // The size varies, so only the prefix is checked; "seze" is the key as the module spells
        // it.
        assertTrue(replies.get(3).startsWith("getCacheSize success {\"status\":true,\"seze\":"));
    }

    @Test
    public void socketChatQuestionAndMemberJobs() throws Exception {
        enterRoom();
        call("socketIsConnected", "{}");
        assertEquals("socketIsConnected success {\"status\":true}", reply("socketIsConnected"));

        call("setSocketEmitListener", "{\"cmd\":\"notice:send\"}");
        call("socketEmit", "{\"cmd\":\"notice:send\",\"args\":{\"content\":\"Page 3\"}}");
        reply("socketEmit success");
        // substring(30) drops "setSocketEmitListener success " (21 + 9 characters). args holds a
        // string whose first element carries the emitted args object.
        JSONArray args = new JSONArray(new JSONObject(reply("setSocketEmitListener").substring(30)).getString("args"));
        assertEquals("Page 3", args.getJSONObject(0).getJSONObject("args").getString("content"));
        // After the cancel, the Page 4 notice below must not reach the listener; the last
        // assertion of this test checks that.
        call("cancleSocketEmitListener", "{\"cmd\":\"notice:send\"}");
        assertEquals("cancleSocketEmitListener success {\"status\":true}", reply("cancleSocketEmitListener"));
        call("socketEmit", "{\"cmd\":\"notice:send\",\"args\":{\"content\":\"Page 4\"}}");
        reply("socketEmit success");

        call("setUpdateChatListener", "{}");
        call("sendMessage", "{\"content\":\"\"}");
        // An empty chat message is refused with code -10001 and is not sent.
        assertEquals("sendMessage error {\"code\":-10001,\"msg\":\"聊天内容不能为空\"}", reply("sendMessage"));
        call("sendMessage", "{\"content\":\"Good morning\"}");
        assertEquals("sendMessage success {\"status\":true}", reply("sendMessage"));
        // The message sent by the teacher comes back through the chat listener.
        assertTrue(reply("setUpdateChatListener").contains("\\\"msg\\\":\\\"Good morning\\\""));

        call("liveOnEvent", "{}");
        call("setUpdateMemberListener", "{}");
        IO.Options options = new IO.Options();
        // forceNew gives the student a connection of its own instead of one shared with another
        // socket on the same URL.
        options.forceNew = true;
        // The server issues a token for user 2001 with role "user" in course 5001, and it is
        // passed as the connection query.
        options.query = "token=" + server.state.issueToken("2001", "user", "5001");
        // over a websocket alone: the student emits at once, and a packet sent while polling moves to a websocket can be lost
        options.transports = new String[]{"websocket"};
        Socket student = IO.socket(server.socketUrl(), options);
        student.connect();
        // The student joining the room is reported to the member listener with eventType 2.
        assertTrue(reply("setUpdateMemberListener").contains("\"eventType\":2"));
        student.emit("question:ask", "What is x?");
        assertTrue(reply("liveOnEvent").contains("What is x?"));
        call("bQASendMessage", "{\"replyId\":\"1\",\"content\":\"x is 2\"}");
        assertEquals("bQASendMessage success {\"status\":true}", reply("bQASendMessage"));
        call("getMemberList", "{}");
        // The member list now includes the student's uid 2001.
        assertTrue(reply("getMemberList").contains("\\\"uid\\\":\\\"2001\\\""));
        student.disconnect();
        // The cancelled listener heard nothing of the second notice.
        assertFalse(replies.toString().contains("setSocketEmitListener"));
    }

    @Test
    @Config(shadows = CameraDevice.class)
    public void liveManagerJobs() throws Exception {
        // With CameraDevice shadowing the camera, each opened camera runs a thread named
        // "CameraDevice", which is counted below.
        CameraDevice.install();
        call("startLive", "{}");
        // Without initLiveManager, startLive answers an error at once.
        assertEquals("startLive error {\"msg\":\"no initLiveManager\"}", reply("startLive"));
        enterRoom();
        // A second initLiveManager releases the first manager's camera.
        call("initLiveManager", "{\"rect\":{\"w\":320,\"h\":240}}");
        call("setSocketConnectListener", "{}");
        call("resumeLive", "{}");
        // The new manager connects the room socket again, so the same state 3 report is awaited.
        reply("setSocketConnectListener success {\"status\":true,\"state\":3}");
        // Exactly one live CameraDevice thread remains, so the first manager's camera thread ended
        // when the second manager replaced it.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CameraDevice") && t.isAlive()).count());
        call("liveStatusChangedListener", "{}");
        call("streamStatusChangedListener", "{}");
        call("startLive", "{}");
        assertEquals("startLive success {\"status\":true}", reply("startLive"));
        // After startLive the live listener reports status 5 and the stream listener state 6;
        // after stopLive the live listener reports status 7.
        reply("liveStatusChangedListener success {\"status\":5}");
        reply("streamStatusChangedListener success {\"status\":true,\"state\":6}");
        call("setIsMute", "{}");
        call("isMute", "{}");
        // setIsMute without arguments is followed by isMute reporting true.
        assertEquals("isMute success {\"status\":true,\"mute\":true}", reply("isMute"));
        call("stopLive", "{}");
        reply("liveStatusChangedListener success {\"status\":7}");
    }

    @Test
    public void documentScanAndUploadJobs() throws Exception {
        login();
        call("checkAllowedToLive", "{\"courseId\":\"5001\"}");
        reply("checkAllowedToLive success");
        call("getDocumentListOfCourse", "{}");
        // Lists the documents of course 5001, the course chosen by checkAllowedToLive, which
        // include the seeded document 7001.
        assertTrue(reply("getDocumentListOfCourse").contains("\\\"id\\\":\\\"7001\\\""));
        call("setWhiteBoardView", "{}");
        call("insertDocument", "{\"courseWareID\":\"7001\"}");
        assertEquals("insertDocument success {\"status\":true}", reply("insertDocument"));
        call("getTotalPage", "{}");
        // Inserting document 7001 gives the board its 3 pages.
        assertEquals("getTotalPage success {\"totalPage\":3}", reply("getTotalPage"));

        File file = new File(Environment.getExternalStorageDirectory(), "Documents/notes.pdf");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A few PDF header bytes are enough for the scan below to list the file.
            out.write("%PDF-1.4 /Type /Page".getBytes("UTF-8"));
        }
        call("upload", "{\"index\":0}");
        // Before any scan there is no file at index 0, so upload answers an error.
        assertEquals("upload error {\"msg\":\"not found index file\"}", reply("upload"));
        call("scanLocalFile", "{}");
        reply("scanLocalFile success");
        String list = "";
        // The scan runs in the background. Each of up to 50 rounds waits 100 ms, idles the looper
        // and asks getScanDocList again, until the list names notes.pdf.
        for (int i = 0; i < 50 && !list.contains("notes.pdf"); i++) {
            sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            call("getScanDocList", "{}");
            list = reply("getScanDocList");
        }
        // substring(23) drops "getScanDocList success " (14 + 9 characters). The index comes from
        // the first entry, which is taken to be notes.pdf.
        int index = new JSONArray(new JSONObject(list.substring(23)).getString("data")).getJSONObject(0).getInt("index");
        // The progress listener is set before the upload so it hears the upload start and then its
        // stop.
        call("processProgress", "{}");
        call("upload", "{\"index\":" + index + "}");
        assertEquals("upload success {\"status\":true}", reply("upload"));
        assertTrue(reply("processProgress").contains("notes.pdf"));
        call("stopAll", "{}");
        assertEquals("stopAll success {\"status\":true}", reply("stopAll"));
        // After stopAll the progress listener reports status 2 for the file.
        assertTrue(reply("processProgress").contains("\\\"status\\\":2"));
        // Stopped while its upload URL was asked for: the file is not sent after all.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertNull(server.state.find("documents", "title", "notes.pdf"));
    }

    /** Touches the view at the first point, moves through the next and lifts at the last. */
    private static void drag(View view, float... xy) {
        // All events share one down time, and each event is 10 ms per array step later. With three
        // points, index 0 is DOWN, 2 is MOVE and 4 is UP; a single point sends only DOWN.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0));
            // Advancing the main looper clock by 10 ms between events runs what each event posted
            // before the next event arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void whiteboardJobsWorkOnTheBoardThatSetWhiteBoardViewShows() throws Exception {
        call("addWhiteBoard", "{}");
        // Before setWhiteBoardView there is no board, so addWhiteBoard is refused.
        assertEquals("addWhiteBoard error {\"msg\":\"no init WhiteBoard\"}", reply("addWhiteBoard"));
        call("setWhiteBoardView", "{\"rect\":{\"w\":300,\"h\":225}}");
        // The board is the first child of the host window. Laying it out at 300x225 gives it the
        // bounds the drag coordinates below must fall in.
        CloudWhiteBoardView board = (CloudWhiteBoardView) webView.getWindow().getChildAt(0);
        board.layout(0, 0, 300, 225);
        call("addWhiteBoard", "{\"color\":\"#ffffff\",\"isInsertDocBefore\":true}");
        call("setPaintColor", "{\"color\":\"#0000ff\"}");
        call("setDrawType", "{\"drawType\":\"line\"}");
        call("getTotalPage", "{}");
        assertEquals("getTotalPage success {\"totalPage\":1}", reply("getTotalPage"));
        // Advances the main looper clock by 300 ms so tasks posted with delays run before the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        drag(board, 30, 30, 90, 60, 150, 90);
        List<CDrawable> shown = board.getWatchFabricView().getDrawableList();
        assertEquals(1, shown.size());
        // The encoded stroke must have no whitespace and must contain "_l", digits, then
        // "|1|255|"; the encoding itself is the failure message.
        assertTrue(shown.get(0).encode(), shown.get(0).encode().matches("\\S*_l\\d+\\|1\\|255\\|.*"));
        call("undoDrawable", "{}");
        assertTrue(board.getWatchFabricView().getDrawableList().isEmpty());
        // Each page is a new whiteboard page, whatever its colour.
        call("addWhiteBoard", "{\"color\":\"#ffffff\",\"isInsertDocBefore\":true}");
        // The two whiteboard pages get pids 10001 and 10002 in insertion order.
        assertEquals(10001, board.getPageInfoList().get(0).getPid());
        assertEquals(10002, board.getPageInfoList().get(1).getPid());
        call("prePage", "{}");
        call("nextPage", "{}");
        call("getCurrentPage", "{}");
        assertEquals("getCurrentPage success {\"currentPage\":1}", reply("getCurrentPage"));
    }

    @Test
    public void rtcJobsShowTheTeachersVideoAndReportTheLive() throws Exception {
        call("startRtcLive", "{}");
        // Until initRtcEngineKit has run, both startRtcLive and getRtcEngineKitInfo are refused.
        assertEquals("startRtcLive error {\"msg\":\"no initRtcEngineKit\"}", reply("startRtcLive"));
        call("getRtcEngineKitInfo", "{}");
        assertEquals("getRtcEngineKitInfo error {\"msg\":\"no initRtcEngineKit\"}", reply("getRtcEngineKitInfo"));
        login();
        call("checkAllowedToLive", "{\"courseId\":\"5001\"}");
        reply("checkAllowedToLive success");
        // The member listener is set before the kit is created and the live listener after it,
        // both ahead of reloadRtcEngineKit.
        call("setRtcMemberListener", "{}");
        call("initRtcEngineKit", "{}");
        call("setLiveListener", "{}");
        // The only call that connects the RTC room and starts its engine.
        call("reloadRtcEngineKit", "{}");
        String up = reply("setRtcMemberListener");
        // The teacher joining is reported with state 2 and carries the name Teacher Li.
        assertTrue(up, up.contains("\"state\":2") && up.contains("Teacher Li"));
        // The teacher's own video, handed over with onUp, shows in the host window.
        assertTrue(webView.getWindow().getChildAt(webView.getWindow().getChildCount() - 1) instanceof SurfaceView);
        call("getRtcEngineKitInfo", "{}");
        // Once the room is connected but before startRtcLive, the kit reports isRtcOpen false.
        assertEquals("getRtcEngineKitInfo success {\"status\":true,\"isRtcOpen\":false}", reply("getRtcEngineKitInfo"));
        // The module keeps no reference of its own to the live listener.
        System.gc();
        call("startRtcLive", "{}");
        assertEquals("startRtcLive success {\"status\":true}", reply("startRtcLive"));
        // The live listener reports state 1 once the RTC live starts and state 3 once it stops.
        assertEquals("setLiveListener success {\"status\":true,\"state\":1}", reply("setLiveListener"));
        call("stopRtcLive", "{}");
        assertEquals("setLiveListener success {\"status\":true,\"state\":3}", reply("setLiveListener"));
    }
}
