/*
 * Drives the student module the way its host does: each call invokes a jsmethod_ method by
 * reflection, and every callback's ret is recorded in replies as "method json". await matches
 * those replies by prefix while it runs the main looper. Each test starts a PlatformServer, and
 * setUp builds the activity, web view and module on top of it. enter initialises the student and
 * then connects a socket.io client with a teacher token. The teacher's received events are queued
 * for teacherGets, and teacherPosts sends the teacher's HTTP form requests. tearDown releases the
 * SDK singleton and stops the server, so tests do not share state.
 */
package com.dorrobex.zalrerex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.google.gson.Gson;
import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.module.RoomInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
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
    /**
     * The object under test, built on webView so its views land in the web view's window.
     */
    private ZalreRexModule module;
    /**
     * Null in tests that never call enter; tearDown disconnects it only when set.
     */
    private Socket teacher;
    /**
     * Issued in enter and sent as access_token by teacherPosts.
     */
    private String teacherToken;
    /** Events the teacher's client got: {cmd, args}. */
    private final BlockingQueue<JSONObject> teacherGot = new LinkedBlockingQueue<>();
    /** The replies that reached JS, as "method {json}". */
    private final List<String> replies = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        // Every media source reports a 10000 ms length and no preparation delay, so playback can
        // start and be sought to 4000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        module = new ZalreRexModule(webView);
    }

    @After
    public void tearDown() {
        // The SDK is a process-wide singleton; releasing it and dropping the ad container keeps
        // one test's room and views out of the next.
        HtSdk.getInstance().release();
        HtSdk.getInstance().setADVideoContainer(null);
        if (teacher != null) {
            teacher.disconnect();
        }
        server.stop();
    }

    private void call(final String method, String args) throws Exception {
        // Only ret is recorded, prefixed by the method name, which is the prefix await matches on;
        // the success and err arguments are ignored.
        UZModuleContext context = new UZModuleContext(new JSONObject(args), (success, ret, err, delete) -> replies.add(method + " " + ret));
        // The name is built as jsmethod_ plus the method, so a misspelt method throws
        // NoSuchMethodException.
        ZalreRexModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
    }

    /** Lets the main looper run until a reply starts with the text; returns it. */
    private String await(String start) throws InterruptedException {
        // Up to 500 rounds of 10 ms each on the looper clock plus a 10 ms sleep.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Iterating a synchronized list needs its lock held, because socket and HTTP threads
            // add replies concurrently.
            synchronized (replies) {
                for (String reply : replies) {
                    if (reply.startsWith(start)) {
                        // Removes the first match and returns at once, so the next await for the
                        // same prefix finds the following reply and iteration never continues
                        // after the change.
                        replies.remove(reply);
                        return reply;
                    }
                }
            }
            // The real sleep gives socket and HTTP threads time to deliver between looper runs.
            Thread.sleep(10);
        }
        // The message lists the replies that did arrive.
        throw new AssertionError("no " + start + " in " + replies);
    }

    /** The student enters the room with the seed token, then the teacher's client joins it. */
    private void enter() throws Exception {
        // Registered before init, since the onLaunch event awaited below comes through this
        // listener.
        call("setLiveListener", "{}");
        // Video 320x180 at the top and the board 320x240 below it, at y 180.
        call("init", "{\"videoRect\":{\"w\":320,\"h\":180},\"whiteBoardRect\":{\"y\":180,\"w\":320,\"h\":240},\"accessToken\":\"s-2001-5001\"}");
        assertEquals("init {\"status\":true}", await("init"));
        await("setLiveListener {\"event\":\"onLaunch\"}");
        IO.Options options = new IO.Options();
        // A new connection per test, so a socket left from an earlier test is not reused.
        options.forceNew = true;
        // Teacher 1001 in course 5001.
        teacherToken = server.state.issueToken("1001", "teacher", "5001");
        options.query = "token=" + teacherToken;
        // over a websocket alone: the teacher emits at once, and a packet sent while polling moves to a websocket can be lost
        options.transports = new String[]{"websocket"};
        teacher = IO.socket(server.socketUrl(), options);
        // Only these three events are queued; handlers are set before connect so early packets are
        // not missed.
        for (String event : new String[]{"rtc:apply", "rtc:media", "video:whiteboard"}) {
            teacher.on(event, args -> teacherGot.add((JSONObject) args[0]));
        }
        teacher.connect();
        // Waits up to 500 × 10 ms for the connection.
        for (int i = 0; i < 500 && !teacher.connected(); i++) {
            Thread.sleep(10);
        }
    }

    private JSONObject teacherGets(String event) throws InterruptedException {
        // Each poll waits up to 5 s; events with another cmd are taken off the queue and dropped,
        // and the loop ends when a poll times out.
        for (JSONObject got; (got = teacherGot.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (got.optString("cmd").equals(event)) {
                return got.optJSONObject("args");
            }
        }
        throw new AssertionError("teacher got no " + event);
    }

    private void teacherEmits(String event, String json) throws Exception {
        teacher.emit(event, new JSONObject(json));
    }

    /** The teacher's request, as the teacher's SDK posts it; answers the reply's code. */
    private int teacherPosts(String path, String... fields) throws Exception {
        // The token goes first, then fields as name/value pairs: ("cmd", "{...}") becomes
        // cmd={...}.
        FormBody.Builder form = new FormBody.Builder().add("access_token", teacherToken);
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(server.httpUrl() + path).post(form.build()).build();
        // try-with-resources closes the response; only its "code" field is returned.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getInt("code");
        }
    }

    private static JSONObject json(String reply) throws Exception {
        // Strips the "method " prefix: "chatSend {...}" becomes "{...}".
        return new JSONObject(reply.substring(reply.indexOf(' ') + 1));
    }

    private Bitmap draw(View view) {
        // Sized to the view's laid-out width and height, so the view must have been laid out
        // before this.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The first row of the column that is red, or -1. */
    private static int redRow(Bitmap bitmap, int x) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // An exact match, so pixels blended at the stroke's edges are not counted.
            if (bitmap.getPixel(x, y) == Color.RED) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void initShowsTheRoomTheMembersAndTheTeachersLine() throws Exception {
        // Registered before enter, so the member total sent on joining is caught.
        call("setOnUserEventListener", "{\"cmdType\":\"MEMBER_TOTAL\"}");
        enter();
        // Two members: the student and the teacher.
        await("setOnUserEventListener {\"result\":[2]}");
        call("getRoomInfo", "{}");
        JSONObject room = new JSONObject(await("getRoomInfo").substring("getRoomInfo ".length()));
        assertEquals("5001 Algebra I Student Wang Teacher Li wait", room.getString("roomid") + " " + room.getString("liveTitle") + " "
                + room.getJSONObject("user").getString("nickname") + " " + room.getJSONObject("zhuBo").getString("nickname") + " " + room.getString("action"));
        call("getInitLiveStatus", "{}");
        // The teacher has not started a live, so the status is false.
        assertEquals("getInitLiveStatus {\"status\":false}", await("getInitLiveStatus"));

        // Two whiteboard commands as the teacher's SDK posts them; the second is the line the loop
        // below looks for, and each must answer code 0.
        assertEquals(0, teacherPosts("/cloudlive/rtc/cmd", "cmd", "{\"t\":51,\"p\":10001,\"c\":\"|10001|0|1.0,0,0,1.0,0,0|16777215|1\",\"x\":\"1001\",\"st\":\"1.0\"}"));
        assertEquals(0, teacherPosts("/cloudlive/rtc/cmd", "cmd", "{\"t\":18,\"p\":10001,\"c\":\"l1|1|16711680|8.0|0.0,300.0,800.0,300.0\",\"x\":\"1001\",\"st\":\"2.0\"}"));
        RelativeLayout window = webView.getWindow();
        // Child 0 of the window is the board and child 1 the video.
        View board = window.getChildAt(0);
        View video = window.getChildAt(1);
        Bitmap shown = null;
        // Redraws the board until column 160 has a red pixel, at most 300 times; each idle lets
        // the posted commands be applied.
        for (int i = 0; i < 300 && (shown == null || redRow(shown, 160) < 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            shown = draw(board);
        }
        // the page, 800 units wide, fills the board's 312 px inside its border: the line at 300 runs at 117 px
        assertEquals(116, redRow(shown, 160), 2);
        // Row 60, above the line, shows the white page.
        assertEquals(Color.WHITE, shown.getPixel(160, 60));
        // The video keeps the 320 width given in init.
        assertEquals(320, video.getWidth());

        video.performClick();
        // A click on the video is reported through init's callback.
        assertEquals("init {\"eventType\":\"videoTouch\"}", await("init"));
    }

    @Test
    public void theTeachersLiveReachesTheLiveVideoAndDurationListeners() throws Exception {
        call("setOnVideoChangeListener", "{}");
        call("setLiveDurationListener", "{}");
        enter();
        // A start command with the course id starts the live.
        teacherEmits("cmd", "{\"t\":\"start\",\"x\":\"1001\",\"course_id\":\"5001\"}");
        await("setLiveListener {\"event\":\"onLiveStart\"}");
        // The first duration report is within 1 of zero.
        assertEquals(0, json(await("setLiveDurationListener")).getInt("totalTime"), 1);
        // This teacher command must produce onVideoStart in camera mode.
        teacherEmits("cmd", "{\"t\":103,\"x\":\"1001\",\"c\":\"h|cam|0|320|240\"}");
        assertEquals("setOnVideoChangeListener {\"event\":\"onVideoStart\",\"mode\":\"camera\"}", await("setOnVideoChangeListener"));
        teacherEmits("cmd", "{\"t\":\"stop\",\"x\":\"1001\"}");
        await("setLiveListener {\"event\":\"onLiveStop\"}");
    }

    @Test
    public void resetViewMovesBringToFrontRaisesAndCloseRemovesTheContainers() throws Exception {
        enter();
        RelativeLayout window = webView.getWindow();
        View board = window.getChildAt(0);
        // x and y are in dp, w arrives as a string, and no h is given.
        call("resetView", "{\"whiteBoardRect\":{\"x\":10,\"y\":20,\"w\":\"200\"}}");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) board.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // Margins and width are scaled by density and rounded; height stays -1, the value of
        // MATCH_PARENT.
        assertEquals(Math.round(10 * density) + " " + Math.round(20 * density) + " " + Math.round(200 * density) + " -1",
                params.leftMargin + " " + params.topMargin + " " + params.width + " " + params.height);
        call("bringToFront", "{\"type\":\"whiteBoard\"}");
        // Moves the board to the last index, which is 1 with two children.
        assertEquals(board, window.getChildAt(1));
        call("close", "{}");
        assertEquals(0, window.getChildCount());
        call("getInitLiveStatus", "{}");
        // After close the live status reads false again.
        assertEquals("getInitLiveStatus {\"status\":false}", await("getInitLiveStatus"));
    }

    @Test
    public void chatGoesBothWaysAndAnEmptyOrDisabledMessageIsRefused() throws Exception {
        call("setHtDispatchChatMessageListener", "{}");
        // Listening for disable events before entering.
        call("setOnChatEventListener", "{\"cmdType\":\"CHAT_DISABLE\"}");
        enter();
        call("chatSend", "{\"text\":\"hello teacher\"}");
        JSONObject sent = json(await("chatSend"));
        assertEquals("true hello teacher", sent.getBoolean("status") + " " + sent.getJSONObject("info").getString("msg"));
        teacherEmits("chat:send", "{\"msg\":\"hello class\"}");
        // The prefix includes the teacher's xid 1001, so the student's own chat message is not
        // taken here.
        JSONObject chat = json(await("setHtDispatchChatMessageListener {\"chatEntity\":{\"xid\":1001")).getJSONObject("chatEntity");
        assertEquals("Teacher Li: hello class", chat.getString("nickname") + ": " + chat.getString("msg"));

        call("chatSend", "{\"text\":\"\"}");
        // Empty text is refused with a message instead of being sent.
        assertEquals("chatSend {\"status\":false,\"info\":{\"msg\":\"聊天内容不能为空\"}}", await("chatSend"));
        // The teacher disables chat for student 2001 by sending the xid as a string.
        teacher.emit("chat:disable", "2001");
        assertEquals(2001, json(await("setOnChatEventListener")).getJSONObject("result").getInt("xid"));
        call("chatSend", "{\"text\":\"hello?\"}");
        sent = json(await("chatSend"));
        assertEquals("false", sent.getString("status"));
        assertTrue(sent.getJSONObject("info").getString("msg").contains("chat disabled"));
        // Registered again for CHAT_ENABLE before the teacher re-enables chat.
        call("setOnChatEventListener", "{\"cmdType\":\"CHAT_ENABLE\"}");
        teacher.emit("chat:enable", "2001");
        assertEquals(2001, json(await("setOnChatEventListener")).getJSONObject("result").getInt("xid"));
        call("chatSend", "{\"text\":\"hello again\"}");
        assertEquals("true", json(await("chatSend")).getString("status"));
    }

    @Test
    public void aRoomWithoutNoticeOrRollAnswersThemAsNull() throws Exception {
        // No enter: the room info is set straight on the SDK singleton with only an id and a
        // title.
        ReflectionHelpers.setField(HtSdk.getInstance(), "roomInfo", new Gson().fromJson("{\"roomid\":\"5001\",\"liveTitle\":\"Algebra I\"}", RoomInfo.class));
        call("getRoomInfo", "{}");
        JSONObject room = json(await("getRoomInfo"));
        // The missing notice and roll come back as JSON null.
        assertEquals("Algebra I true true", room.getString("liveTitle") + " " + room.isNull("noticeEntity") + " " + room.isNull("rollEntity"));
    }

    @Test
    public void aQuestionAndItsReplyReachTheQuestionListener() throws Exception {
        call("setHtDispatchQuestionListener", "{}");
        enter();
        call("questionAsk", "{\"text\":\"what is x?\"}");
        assertEquals("true", json(await("questionAsk")).getString("status"));
        // questionEntity arrives as a JSON string inside the reply and is parsed a second time.
        JSONObject question = new JSONObject(json(await("setHtDispatchQuestionListener")).getString("questionEntity"));
        // The first question gets id 1 and replyId 0.
        assertEquals("1 0 what is x?", question.getInt("id") + " " + question.getInt("replyId") + " " + question.getString("msg"));
        call("questionReply", "{\"replyId\":1,\"text\":\"x is 2\"}");
        assertEquals("true", json(await("questionReply")).getString("status"));
        question = new JSONObject(json(await("setHtDispatchQuestionListener")).getString("questionEntity"));
        // The reply gets id 2 and points at question 1.
        assertEquals("2 1 x is 2", question.getInt("id") + " " + question.getInt("replyId") + " " + question.getString("msg"));
    }

    @Test
    public void aVoteIsStartedAnsweredAndPublished() throws Exception {
        call("setHtVoteListener", "{}");
        enter();
        teacherEmits("vote:start", "{\"title\":\"x?\",\"opts\":[\"A\",\"B\"]}");
        JSONObject start = json(await("setHtVoteListener"));
        JSONObject vote = new JSONObject(start.getString("voteEntity"));
        assertEquals("voteStart x?", start.getString("event") + " " + vote.getString("title"));
        // The vote is for option B, under the vid from the start event.
        call("sendVote", "{\"vid\":\"" + vote.getString("vid") + "\",\"opts\":\"B\"}");
        assertEquals("true", json(await("sendVote")).getString("status"));
        teacherEmits("vote:stop", "{\"vid\":\"" + vote.getString("vid") + "\"}");
        JSONObject stop = json(await("setHtVoteListener"));
        // One vote in total, counted for B.
        assertEquals("voteStop 1 {\"A\":0,\"B\":1}", stop.getString("event") + " " + new JSONObject(stop.getString("voteEntity")).getInt("total")
                + " " + new JSONObject(stop.getString("voteEntity")).getJSONObject("result"));
    }

    @Test
    public void lotteryAndFlowersReachTheirListeners() throws Exception {
        call("setHtLotteryListener", "{}");
        call("setHtDispatchFlowerListener", "{}");
        enter();
        teacherEmits("lottery:start", "{}");
        assertEquals("setHtLotteryListener {\"event\":\"lotteryStart\"}", await("setHtLotteryListener"));
        // With one winner drawn, the student must be that winner.
        teacherEmits("lottery:stop", "{\"num\":1}");
        JSONObject result = new JSONObject(json(await("setHtLotteryListener")).getString("lotteryEntity"));
        assertEquals("Student Wang true", result.getJSONArray("winners").getJSONObject(0).getString("nickname") + " " + result.getBoolean("isWinner"));

        call("sendFlower", "{}");
        // Each await matches its own event prefix, so the three flower replies can arrive in any
        // order.
        assertEquals("setHtDispatchFlowerListener {\"event\":\"sendFlowerSuccess\",\"flowerSuccessMsg\":\"ok\"}", await("setHtDispatchFlowerListener {\"event\":\"sendFlowerSuccess"));
        assertEquals("setHtDispatchFlowerListener {\"event\":\"flowerNum\",\"flowerNum\":1}", await("setHtDispatchFlowerListener {\"event\":\"flowerNum"));
        // A positive left time follows a successful send.
        assertTrue(json(await("setHtDispatchFlowerListener {\"event\":\"flowerLeftTime")).getInt("flowerLeftTime") > 0);
    }

    @Test
    public void noticesRollsAndBroadcastsReachTheirListenersAndQueries() throws Exception {
        call("setHtDispatchNoticeListener", "{}");
        call("setHtDispatchRollAnnounceListener", "{}");
        call("setHtBroadcastListener", "{}");
        enter();
        // All three are sent before any await; each await picks out its own listener's reply.
        teacherEmits("notice:send", "{\"content\":\"quiz on friday\"}");
        teacherEmits("roll:send", "{\"content\":\"welcome\"}");
        teacherEmits("broadcast:send", "{\"content\":\"break\"}");
        assertEquals("quiz on friday", json(await("setHtDispatchNoticeListener")).getJSONObject("noticeEntity").getString("content"));
        assertEquals("welcome", json(await("setHtDispatchRollAnnounceListener")).getJSONObject("rollEntity").getString("content"));
        assertEquals("break", json(await("setHtBroadcastListener")).getJSONObject("broadcastEntity").getString("content"));
        call("getBroadcastsUnreceived", "{}");
        // The broadcast already delivered live does not count as unreceived.
        assertEquals("getBroadcastsUnreceived {\"status\":true,\"result\":{\"broadcasts\":[]}}", await("getBroadcastsUnreceived"));
        call("getAllBroadcasts", "{}");
        assertEquals("break", json(await("getAllBroadcasts")).getJSONObject("result").getJSONArray("broadcasts").getJSONObject(0).getString("content"));
    }

    @Test
    public void aScoreIsStoredAndABadTokenGetsTheServersError() throws Exception {
        enter();
        call("sendScore", "{\"contentScore\":5,\"methodScore\":4,\"effectScore\":3,\"msg\":\"clear\"}");
        JSONObject score = json(await("sendScore")).getJSONObject("result");
        assertEquals("2001 5 4 3 clear", score.getString("uid") + " " + score.getInt("contentScore") + " " + score.getInt("methodScore") + " "
                + score.getInt("effectScore") + " " + score.getString("msg"));
        // The token is revoked on the server during the session, so the next call gets the
        // server's error text.
        server.state.revokeToken("s-2001-5001");
        call("sendScore", "{\"contentScore\":5}");
        assertEquals("sendScore {\"status\":false,\"errMsg\":\"access token invalid\"}", await("sendScore"));
    }

    @Test
    public void onStageTheStatusMemberAndMediaListenersHear() throws Exception {
        call("setRtcStatusListener", "{}");
        call("setRtcMemberListener", "{}");
        call("setRtcMediaStatusListener", "{}");
        enter();
        // The teacher opens the stage.
        assertEquals(0, teacherPosts("/cloudlive/rtc/operate", "command", "open", "xid", "1", "job", "-1"));
        assertEquals("setRtcStatusListener {\"event\":\"onOpen\"}", await("setRtcStatusListener"));
        call("apply", "{}");
        // The teacher's client receives the student's application with xid 2001.
        assertEquals(2001, teacherGets("rtc:apply").getInt("xid"));
        assertEquals(0, teacherPosts("/cloudlive/rtc/operate", "command", "up", "xid", "2001", "job", "-1"));
        JSONObject up = json(await("setRtcMemberListener"));
        assertEquals("onUp 2001", up.getString("event") + " " + up.getJSONObject("rtcUserEntity").getInt("xid"));
        // the own stage video shows in the window until the student goes down
        assertEquals(3, webView.getWindow().getChildCount());
        call("closeVideo", "{}");
        JSONObject closed = json(await("setRtcMediaStatusListener"));
        assertEquals("onVideoClose 10", closed.getString("event") + " " + closed.getJSONObject("rtcUserEntity").getInt("video"));
        // The teacher's client is told of the student's media change.
        assertEquals(2, teacherGets("rtc:media").getInt("job"));
        call("down", "{}");
        assertEquals("onDown", json(await("setRtcMemberListener")).getString("event"));
        // Going down removes the stage video, leaving two children.
        assertEquals(2, webView.getWindow().getChildCount());

        assertEquals(0, teacherPosts("/cloudlive/rtc/operate", "command", "invite", "xid", "2001", "job", "-1"));
        assertEquals("setRtcMemberListener {\"event\":\"onInvite\"}", await("setRtcMemberListener"));
        // Accepting the invite puts the student on stage again.
        call("respondInvite", "{\"type\":\"1\"}");
        assertEquals("onUp", json(await("setRtcMemberListener")).getString("event"));
    }

    @Test
    public void withDrawPowerTheStudentsLineReachesTheTeacherAndUndoTakesItBack() throws Exception {
        call("setWhiteboardPowerListener", "{}");
        enter();
        // The same page command as in the first test gives the board a page to draw on.
        assertEquals(0, teacherPosts("/cloudlive/rtc/cmd", "cmd", "{\"t\":51,\"p\":10001,\"c\":\"|10001|0|1.0,0,0,1.0,0,0|16777215|1\",\"x\":\"1001\",\"st\":\"1.0\"}"));
        assertEquals(0, teacherPosts("/cloudlive/rtc/operate", "command", "open", "xid", "1", "job", "-1"));
        call("apply", "{}");
        teacherGets("rtc:apply");
        assertEquals(0, teacherPosts("/cloudlive/rtc/operate", "command", "up", "xid", "2001", "job", "-1"));
        // Stage open, apply, up, then the power command that must produce onDrawEnable.
        assertEquals(0, teacherPosts("/cloudlive/rtc/operate", "command", "power", "xid", "2001", "job", "1"));
        assertEquals("setWhiteboardPowerListener {\"event\":\"onDrawEnable\"}", await("setWhiteboardPowerListener"));
        call("setDrawType", "{\"type\":\"line\"}");
        call("setPaintColor", "{\"color\":\"#0000ff\"}");
        call("setStrokeWidth", "{\"size\":3}");
        // The view inside the board container that receives the touch sequence.
        View board = ((ViewGroup) webView.getWindow().getChildAt(0)).getChildAt(0);
        // Down at (30, 30), move to (90, 60), up at (150, 90), in pixels, with the looper idled
        // after each so posted work runs.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 30, 30}, {MotionEvent.ACTION_MOVE, 90, 60}, {MotionEvent.ACTION_UP, 150, 90}}) {
            long now = SystemClock.uptimeMillis();
            // The arguments are down time, event time, action, x, y and meta state.
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], touch[1], touch[2], 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The stroke reaches the teacher as a JSON string in metadata.
        JSONObject stroke = new JSONObject(teacherGets("video:whiteboard").getString("metadata"));
        String[] line = stroke.getString("c").split("\\|");
        // Sender 2001 on page 10001 with command 18; colour #0000ff arrives as 255 and width 3 as
        // 3.0.
        assertEquals("2001 10001 18 1 255 3.0", stroke.get("x") + " " + stroke.get("p") + " " + stroke.get("t") + " " + line[1] + " " + line[2] + " " + line[3]);
        call("undoDrawable", "{}");
        String[] undone = new JSONObject(teacherGets("video:whiteboard").getString("metadata")).getString("c").split("\\|");
        // Undo sends the same first field with 0 in the second.
        assertEquals(line[0] + " 0", undone[0] + " " + undone[1]);
        call("redoDrawable", "{}");
        // Redo sends it again with 1 in the second field.
        assertEquals(line[0] + "|1", new JSONObject(teacherGets("video:whiteboard").getString("metadata")).getString("c").substring(0, line[0].length() + 2));
    }

    /** The teacher holds a live with a chat in it; the student leaves the room. */
    private void recordLive() throws Exception {
        enter();
        // Start, one chat and stop give the playback a live with a chat.
        teacherEmits("cmd", "{\"t\":\"start\"}");
        teacherEmits("chat:send", "{\"msg\":\"chat 0\"}");
        teacherEmits("cmd", "{\"t\":\"stop\"}");
        await("setLiveListener {\"event\":\"onLiveStop\"}");
        // Closing leaves the room, so the playback tests begin with an empty window.
        call("close", "{}");
    }

    /** Lets the main looper run until the playback's state is the one given. */
    private void awaitState(int state) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Each status reply is awaited and removed, so replies do not pile up between polls.
            call("getVideoCurrentStatus", "{}");
            if (await("getVideoCurrentStatus").endsWith("{\"state\":" + state + "}")) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no state " + state);
    }

    @Test
    public void playbackPlaysTheEndedLiveWithItsInfoChatAndControls() throws Exception {
        recordLive();
        call("setPlaybackListener", "{}");
        call("setChatListener", "{}");
        call("initPlayback", "{\"accessToken\":\"s-2001-5001\"}");
        assertEquals("initPlayback {\"status\":true}", await("initPlayback"));
        assertEquals("setPlaybackListener {\"event\":\"initSuccess\"}", await("setPlaybackListener"));
        call("getPlaybackInfo", "{}");
        JSONObject info = json(await("getPlaybackInfo"));
        assertEquals("5001-1 Algebra I false 0", info.getString("liveId") + " " + info.getString("title") + " " + info.getBoolean("isAlbum")
                + " " + info.getInt("currentAlbumIndex"));
        // The playback must reach state 1 before its chat is checked.
        awaitState(1);
        assertEquals("setChatListener {\"event\":\"msgSuccess\",\"position\":0}", await("setChatListener"));
        call("getChatList", "{}");
        assertEquals("chat 0", json(await("getChatList")).getJSONArray("chatList").getJSONObject(0).getString("msg"));
        // Seeks to 4000 ms of the 10000 ms media and then pauses, so state 2 is awaited.
        call("playbackSeekTo", "{\"time\":4000}");
        call("playbackPause", "{}");
        awaitState(2);
        call("getVideoCurrentTime", "{}");
        long time = json(await("getVideoCurrentTime")).getLong("currentTime");
        // The position stays within [4000, 4500) after the pause.
        assertTrue(time + "", time >= 4000 && time < 4500);
        call("getAlbumList", "{}");
        assertEquals("5001-1", json(await("getAlbumList")).getJSONArray("albumList").getJSONObject(0).getString("liveId"));
        call("getCurrentAlbumIndex", "{}");
        assertEquals("getCurrentAlbumIndex {\"albumIndex\":0}", await("getCurrentAlbumIndex"));
        call("requestPlaybackData", "{\"token\":\"s-2001-5001\"}");
        assertEquals("5001-1", json(await("requestPlaybackData")).getJSONObject("data").getJSONArray("album").getJSONObject(0).getString("liveId"));
        call("requestPlaybackData", "{\"token\":\"no-such-token\"}");
        // An unknown token gets the server's 401 and message.
        assertEquals("requestPlaybackData {\"code\":401,\"msg\":\"access token invalid\"}", await("requestPlaybackData"));
    }

    @Test
    public void theAdPlaysInItsContainerBeforeThePlaybackAndSkipEndsIt() throws Exception {
        recordLive();
        call("setADVideoListener", "{}");
        // The ad gets a 300x200 box.
        call("setADVideoContainer", "{\"adRect\":{\"w\":300,\"h\":200}}");
        call("setADVideoContainerConfig", "{\"bgColor\":\"#112233\"}");
        call("initPlayback", "{\"accessToken\":\"s-2001-5001\"}");
        // The prepare event reports a two-second ad.
        assertEquals(2, json(await("setADVideoListener {\"event\":\"prepare\"")).getJSONObject("adConfig").getInt("duration"));
        assertEquals("setADVideoListener {\"event\":\"countDownTime\",\"time\":2}", await("setADVideoListener {\"event\":\"countDownTime"));
        // the ad's box shows over the playback's video, which initPlayback inserted after it
        assertEquals(0xff112233, draw(webView.getWindow()).getPixel(150, 100));
        call("skipAD", "{}");
        // Skipping reports status 3 with "skipped".
        assertEquals("setADVideoListener {\"event\":\"videoStatusChange\",\"status\":3,\"msg\":\"skipped\"}", await("setADVideoListener {\"event\":\"videoStatusChange\",\"status\":3"));
        awaitState(1);
        // Once the ad is gone, the same pixel shows the playback's black video.
        assertEquals(Color.BLACK, draw(webView.getWindow()).getPixel(150, 100));
        call("close", "{}");
        assertEquals(0, webView.getWindow().getChildCount());
    }
}
