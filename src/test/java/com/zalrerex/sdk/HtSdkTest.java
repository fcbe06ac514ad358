/*
 * Tests HtSdk as a student in course 5001's live room, with a socket.io client acting as teacher
 * 1001 in the same room. Each test starts a PlatformServer and an activity, and registers a
 * LiveInListener before anything else. enter() gets tokens over HTTP, initialises the SDK with
 * student 2001's token and waits for onLaunch. It then connects the teacher's client and waits
 * until both sockets are in a room. Listeners and callbacks append text to `heard`, which await()
 * scans by prefix while idling the main looper. The teacher acts through teacherEmits (socket
 * events) or teacherDraws (HTTP posts), and reads the events it receives from `teacherGot`.
 */
package com.zalrerex.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.whiteboard.view.WatchFabricView;
import com.zalrerex.whiteboard.view.WhiteBoardView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The student's live room through HtSdk, as the student module calls it, with a teacher's socket
 * client in the same room emitting what the teacher's side emits.
 */
@RunWith(RobolectricTestRunner.class)
public class HtSdkTest {
    private PlatformServer server;
    private Activity activity;
    private Socket teacher;
    /** Events heard by the listeners, as "name text". */
    private final List<String> heard = new ArrayList<>();
    /** Events the teacher's client got: {cmd, args}. */
    private final BlockingQueue<JSONObject> teacherGot = new LinkedBlockingQueue<>();
    /**
     * The SDK is a singleton shared by all tests, so tearDown releases it before the next setUp
     * sets its listener again.
     */
    private final HtSdk sdk = HtSdk.getInstance();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init, so both onLaunch and onInitFail from init are recorded.
        sdk.setLiveListener(new LiveInListener() {
            public void onLaunch() {
                heard.add("onLaunch");
            }

            public void onInitFail(String msg) {
                heard.add("onInitFail " + msg);
            }

            public void onLiveStart() {
                heard.add("onLiveStart");
            }

            public void onLiveStop() {
                heard.add("onLiveStop");
            }

            public void memberForceout() {
                heard.add("memberForceout");
            }

            public void memberKick() {
                heard.add("memberKick");
            }
        });
    }

    @After
    public void tearDown() {
        sdk.release();
        if (teacher != null) {
            teacher.disconnect();
        }
        server.stop();
    }

    /**
     * Posts uid, password and course 5001 to /room/token and returns data.access_token from the
     * JSON reply. A reply without data fails here with an exception.
     */
    private String token(String uid, String password) throws Exception {
        Request request = new Request.Builder().url(server.httpUrl() + "/room/token")
                .post(new FormBody.Builder().add("uid", uid).add("password", password).add("courseId", "5001").build()).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").get("access_token").getAsString();
    }

    /** Student 2001 enters course 5001's room, and teacher 1001's client joins it. */
    private void enter() throws Exception {
        // The ppt container is the content view, and the video container is added over it at 300 ×
        // 200. init gets both containers.
        FrameLayout ppt = new FrameLayout(activity);
        FrameLayout video = new FrameLayout(activity);
        activity.setContentView(ppt);
        activity.addContentView(video, new FrameLayout.LayoutParams(300, 200));
        sdk.init(ppt, video, token("2001", "learn123"), TFMode.LIVE_NORMAL);
        // onResume follows init, and onLaunch is awaited only after it.
        sdk.onResume();
        await("onLaunch");
        IO.Options options = new IO.Options();
        // forceNew gives the teacher its own connection instead of one shared with another socket
        // to the same URL.
        options.forceNew = true;
        // The teacher's token travels as the token query parameter of the connection.
        options.query = "token=" + token("1001", "teach123");
        teacher = IO.socket(server.socketUrl(), options);
        // Only these three events are queued for teacherGets; events of any other name are not
        // recorded.
        for (String event : new String[]{"chat:send", "flower:send", "question:ask"}) {
            teacher.on(event, args -> teacherGot.add((JSONObject) args[0]));
        }
        teacher.connect();
        // both the student's and the teacher's sockets are in the room before anything is sent
        for (int i = 0; i < 500 && server.socket().getAllClients().stream().filter(c -> server.roomOf(c) != null).count() < 2; i++) {
            Thread.sleep(10);
        }
    }

    /** Lets the main looper run until a heard event starts with the text. */
    private String await(String start) throws InterruptedException {
        // Each of the 500 rounds advances the looper by 10 ms and sleeps 10 ms. The first event in
        // `heard` with the prefix wins, so older events with the same prefix must be cleared when
        // a later one matters.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (String event : heard) {
                if (event.startsWith(start)) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + start + " in " + heard);
    }

    private void teacherEmits(String event, String json) throws Exception {
        teacher.emit(event, new JSONObject(json));
    }

    private JSONObject teacherGets(String event) throws InterruptedException {
        // Waits up to 5 seconds for each next event and discards events whose cmd differs. It
        // fails only when a wait returns nothing.
        for (JSONObject got; (got = teacherGot.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (got.optString("cmd").equals(event)) {
                return got.optJSONObject("args");
            }
        }
        throw new AssertionError("teacher got no " + event);
    }

    /**
     * Success records "name result", failure "name failed error", so tests tell them apart by the
     * word "failed".
     */
    private Callback<Object> answer(final String name) {
        return new Callback<Object>() {
            public void success(Object result) {
                heard.add(name + " " + result);
            }

            public void failed(String error) {
                heard.add(name + " failed " + error);
            }
        };
    }

    @Test
    public void initWithAGoodTokenLaunchesWithTheRoomInfo() throws Exception {
        enter();
        RoomInfo room = sdk.getRoomInfo();
        assertEquals("5001", room.getRoomid());
        assertEquals("Algebra I", room.getLiveTitle());
        // Before any live has started, the room's action is "wait" and getInitLiveStatus is false.
        assertEquals("wait", room.getAction());
        assertEquals("Student Wang", room.getUser().nickname);
        assertEquals(1001, room.getZhuBo().xid);
        assertFalse(sdk.getInitLiveStatus());
    }

    @Test
    public void initWithABadTokenFails() throws Exception {
        sdk.init(new FrameLayout(activity), new FrameLayout(activity), "no-such-token", TFMode.LIVE_NORMAL);
        // The failure message is the server's, passed through onInitFail.
        assertEquals("onInitFail access token invalid", await("onInitFail"));
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        sdk.setHtDispatchChatMessageListener(chat -> heard.add("chat " + chat.nickname + ": " + chat.msg));
        enter();
        sdk.emit("chat:send", "hello teacher", answer("sent"));
        JSONObject chat = teacherGets("chat:send");
        // The teacher receives the student's message with the nickname filled in, though the SDK
        // sent only the text.
        assertEquals("Student Wang: hello teacher", chat.getString("nickname") + ": " + chat.getString("msg"));
        teacherEmits("chat:send", "{\"msg\":\"hello class\"}");
        assertEquals("chat Teacher Li: hello class", await("chat Teacher"));
        // The send callback's result contains the message text.
        assertTrue(await("sent").contains("hello teacher"));
    }

    @Test
    public void aQuestionAndItsReply() throws Exception {
        sdk.setHtDispatchQuestionListener(q -> heard.add("question " + q.id + " " + q.replyId + " " + q.nickname + ": " + q.msg));
        enter();
        sdk.emit("question:ask", "what is x?", answer("asked"));
        assertEquals("what is x?", teacherGets("question:ask").getString("msg"));
        // The first question gets id 1 and replyId 0.
        assertEquals("question 1 0 Student Wang: what is x?", await("question 1"));
        sdk.emit("question:reply", new JSONObject("{\"replyId\":1,\"msg\":\"x is 2\"}"), answer("replied"));
        // A reply to question 1 comes back as question 2 with replyId 1.
        assertEquals("question 2 1 Student Wang: x is 2", await("question 2"));
        sdk.emit("question:reply", new JSONObject("{\"replyId\":9,\"msg\":\"?\"}"), answer("stray"));
        // Replying to id 9, which was never asked, fails through the callback.
        assertTrue(await("stray").contains("failed"));
    }

    @Test
    public void aVoteIsStartedCountedAndPublished() throws Exception {
        // Captured from voteStart, because sendVote needs the id the server assigned.
        final String[] vid = new String[1];
        sdk.setHtVoteListener(new com.zalrerex.sdk.event.HtVoteListener() {
            public void voteStart(com.zalrerex.sdk.module.VoteEntity vote) {
                vid[0] = vote.vid;
                heard.add("voteStart " + vote.title + " " + vote.opts);
            }

            public void voteStop(com.zalrerex.sdk.module.VotePubEntity result) {
                heard.add("voteStop " + result.total + " " + result.result);
            }
        });
        enter();
        teacherEmits("vote:start", "{\"title\":\"x?\",\"opts\":[\"A\",\"B\",\"C\"]}");
        assertEquals("voteStart x? [A, B, C]", await("voteStart"));
        // "B,C" votes for two options at once.
        sdk.sendVote(vid[0], "B,C", answer("voted"));
        assertFalse(await("voted").contains("failed"));
        sdk.sendVote(vid[0], "A", answer("again"));
        // A second vote from the same user is refused.
        assertTrue(await("again").contains("failed"));
        teacherEmits("vote:stop", "{\"vid\":\"" + vid[0] + "\"}");
        // One voter is counted, with B and C at one vote each.
        assertEquals("voteStop 1 {A=0, B=1, C=1}", await("voteStop"));
    }

    @Test
    public void lotteryFlowersNoticeRollAndBroadcastsReachTheirListeners() throws Exception {
        sdk.setHtLotteryListener(new com.zalrerex.sdk.event.HtLotteryListener() {
            public void lotteryStart() {
                heard.add("lotteryStart");
            }

            public void lotteryStop(com.zalrerex.sdk.module.LotteryResult result) {
                heard.add("lotteryStop " + result.winners.get(0).nickname + " " + result.isWinner);
            }
        });
        sdk.setHtDispatchFlowerListener(new com.zalrerex.sdk.event.HtDispatchFlowerListener() {
            public void setFlowerNum(int num) {
                heard.add("flowerNum " + num);
            }

            public void setFlowerLeftTime(int leftTime) {
                heard.add("flowerLeftTime " + leftTime);
            }

            public void sendFlowerSuccess(String msg) {
                heard.add("flowerSuccess " + msg);
            }
        });
        sdk.setHtDispatchNoticeListener(notice -> heard.add("notice " + notice.content));
        sdk.setHtDispatchRollAnnounceListener(roll -> heard.add("roll " + roll.content));
        sdk.setHtBroadcastListener(broadcast -> heard.add("broadcast " + broadcast.id + " " + broadcast.content));
        enter();
        teacherEmits("lottery:start", "{}");
        await("lotteryStart");
        teacherEmits("lottery:stop", "{\"num\":1}");
        // The student is the only one in the room who can win, so the single winner is this user
        // and isWinner is true.
        assertEquals("lotteryStop Student Wang true", await("lotteryStop"));

        sdk.sendFlower();
        assertEquals("flowerSuccess ok", await("flowerSuccess"));
        assertEquals("flowerNum 1", await("flowerNum"));
        // The teacher's client receives the flower with amount 1.
        assertEquals(1, teacherGets("flower:send").getInt("amount"));
        // Cleared so await finds the second sendFlower's reply rather than the first's.
        heard.clear();
        sdk.sendFlower();
        // An immediate second flower reports a left time above 0 instead of succeeding.
        assertTrue(Integer.parseInt(await("flowerLeftTime").split(" ")[1]) > 0);

        teacherEmits("notice:send", "{\"content\":\"quiz on friday\"}");
        teacherEmits("roll:send", "{\"content\":\"welcome\"}");
        teacherEmits("broadcast:send", "{\"content\":\"break\"}");
        assertEquals("notice quiz on friday", await("notice"));
        assertEquals("roll welcome", await("roll"));
        // The first broadcast in the room gets id 1.
        assertEquals("broadcast 1 break", await("broadcast"));
        // it reached this user, so none is left unreceived; all of them are still there
        sdk.getBroadcastsUnreceived(answer("unreceived"));
        // The broadcast already reached this user, so the unreceived list is empty, while the full
        // list still contains it.
        assertEquals("unreceived {\"broadcasts\":[]}", await("unreceived"));
        sdk.getAllBroadcasts(answer("all"));
        assertTrue(await("all").contains("break"));
    }

    @Test
    public void aScoreIsStored() throws Exception {
        enter();
        sdk.sendScore(5, 4, 3, "clear", answer("scored"));
        assertFalse(await("scored").contains("failed"));
        // The first entry in the server's scores holds the student's uid, the three scores and the
        // message as sent.
        JsonObject score = server.state.array("scores").get(0).getAsJsonObject();
        assertEquals("2001 5 4 3 clear", score.get("uid").getAsString() + " " + score.get("contentScore") + " "
                + score.get("methodScore") + " " + score.get("effectScore") + " " + score.get("msg").getAsString());
    }

    @Test
    public void theTeachersLiveReachesTheRoomAndItsStreamPlaysAfterARetry() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is kept, so the test can check the second one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        sdk.setLiveDurationListener(time -> heard.add("time " + time));
        sdk.setOnVideoChangeListener(new com.zalrerex.sdk.event.OnVideoChangeListener() {
            public void onVideoStart(int mode) {
                heard.add("videoStart " + mode);
            }

            public void onVideoStop(int mode) {
            }

            public void onVideoModeChanging(int oldMode, int newMode) {
            }

            public void onVideoModeChanged() {
            }

            public void onCameraShow() {
            }

            public void onCameraHide() {
            }
        });
        enter();
        // A cmd with t "start" for course 5001 must lead to onLiveStart and then a live-duration
        // report.
        teacherEmits("cmd", "{\"st\":0,\"x\":\"1001\",\"bid\":1001,\"t\":\"start\",\"course_id\":\"5001\",\"c\":\"Algebra I\",\"n\":1}");
        await("onLiveStart");
        await("time ");
        // the stream could not be opened; once it can, the retry reloads it from the server
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Waits up to 500 rounds for a second player to exist and be playing, advancing the looper
        // 10 ms per round.
        for (int i = 0; i < 500 && !(players.size() > 1 && players.get(1).isPlaying()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(players.get(1).isPlaying());
        // A t 103 command must lead to onVideoStart with mode 1.
        teacherEmits("cmd", "{\"st\":\"1.0\",\"x\":\"1001\",\"t\":103,\"liveid\":\"1\",\"p\":-1,\"c\":\"h|cam|0|320|240\",\"ppt\":1,\"n\":2}");
        assertEquals("videoStart 1", await("videoStart"));
        teacherEmits("cmd", "{\"st\":\"12.0\",\"x\":\"1001\",\"bid\":1001,\"t\":\"stop\",\"n\":3}");
        await("onLiveStop");
        // After the stop command, the second player is in state END, and the server has set the
        // course's action to "stop".
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals("stop", server.state.find("courses", "courseId", "5001").get("action").getAsString());
    }

    /** A whiteboard command of teacher 1001's, posted as the teacher's SDK posts it. */
    private void teacherDraws(String cmd) throws Exception {
        // Posts the command with a fresh teacher token to /cloudlive/rtc/cmd, and closes the
        // response without reading it.
        Request request = new Request.Builder().url(server.httpUrl() + "/cloudlive/rtc/cmd")
                .post(new FormBody.Builder().add("access_token", token("1001", "teach123")).add("cmd", cmd).build()).build();
        new OkHttpClient().newCall(request).execute().close();
    }

    @Test
    public void aShownPageDrawsTheStrokesDrawnOnItBeforeTheStudentEntered() throws Exception {
        // The t 51 command for page 10001 is sent before the student enters and again afterwards.
        // The t 18 stroke is sent only before entering.
        String page = "{\"t\":51,\"p\":10001,\"c\":\"|10001|0|1.0,0,0,1.0,0,0|16777215|1\",\"x\":\"1001\",\"st\":\"1.0\"}";
        teacherDraws(page);
        teacherDraws("{\"t\":18,\"p\":10001,\"c\":\"l1|1|16711680|8.0|0.0,300.0,800.0,300.0\",\"x\":\"1001\",\"st\":\"2.0\"}");
        enter();
        teacherDraws(page);
        // Up to 500 rounds wait for the watch view to hold drawing data. Exactly one item, the
        // earlier stroke, must be there.
        WatchFabricView drawn = ((WhiteBoardView) sdk.getWhiteboardOperator()).getWatchFabricView();
        for (int i = 0; i < 500 && drawn.getDrawDataSize() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(1, drawn.getDrawDataSize());
    }

    /**
     * NATIVE graphics mode renders real pixels, so the board's bitmap can be compared with the
     * picture's colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDocumentPageShowsItsPictureWithTheStrokesDrawnOnIt() throws Exception {
        enter();
        // The page's folder is served by the test server, and the t 51 command names it for page
        // 1.
        String folder = server.httpUrl() + "/docs.com/doc/7001/";
        teacherDraws("{\"t\":51,\"p\":1,\"c\":\"" + folder + "|1|0|1.0,0,0,1.0,0,0|16777215|1\",\"x\":\"1001\",\"st\":\"1.0\"}");
        teacherDraws("{\"t\":18,\"p\":1,\"c\":\"l1|1|16711680|8.0|0.0,300.0,800.0,300.0\",\"x\":\"1001\",\"st\":\"2.0\"}");
        // The expected colour is read from the page picture 1_1.jpg itself, at pixel (160, 200).
        int colour = BitmapFactory.decodeStream(new URL(folder + "1_1.jpg").openStream()).getPixel(160, 200);
        WhiteBoardView board = (WhiteBoardView) sdk.getWhiteboardOperator();
        // Each round redraws the board into this bitmap. The loop stops once the stroke is present
        // and the pixel at half width and four-fifths height matches the picture's colour.
        Bitmap shown = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 500 && (board.getWatchFabricView().getDrawDataSize() == 0 || shown.getPixel(board.getWidth() / 2, board.getHeight() * 4 / 5) != colour); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            board.draw(new Canvas(shown));
        }
        assertEquals(1, board.getWatchFabricView().getDrawDataSize());
        assertEquals(colour, shown.getPixel(board.getWidth() / 2, board.getHeight() * 4 / 5));
    }
}
