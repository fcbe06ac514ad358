/*
 * Robolectric tests of HtSdk's stage (RTC) operations and whiteboard drawing against a
 * PlatformServer started for each test. setUp registers listeners that log into heard, then
 * enter() inits the student in live mode, connects a teacher socket that queues five stage and
 * whiteboard events into teacherGot, and opens the stage by the teacher's HTTP operate call. Tests
 * then call the RtcOperatorProxy, act as the teacher with teacherDoes, and check heard through
 * await, which removes each entry it matches, and the teacher's queue through teacherGets. Two
 * tests build RtcWorkerThread and RtcEngineHandler directly instead of going through the SDK.
 */
package com.zalrerex.sdk;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.JsonParser;
import com.zalrerex.rtc.RtcEngineHandler;
import com.zalrerex.rtc.RtcWorkerThread;
import com.zalrerex.rtc.openlive.event.RtcEventListener;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.rtc.RtcOperatorProxy;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;
import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The student going on stage and drawing, through HtSdk, with the teacher played by a socket
 * client in the same room and the teacher's stage operations.
 */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
    private PlatformServer server;
    private Activity activity;
    private Socket teacher;
    private String studentToken;
    private String teacherToken;
    /** What the listeners and callbacks heard, as "name text". */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /** Events the teacher's client got: {cmd, args}. */
    private final BlockingQueue<JSONObject> teacherGot = new LinkedBlockingQueue<>();
    private final HtSdk sdk = HtSdk.getInstance();
    /**
     * Taken from the SDK singleton when the test object is built.
     */
    private final RtcOperatorProxy stage = sdk.getRtcOperatorProxy();
    /**
     * The view that onUp hands out, kept so the camera swap can be checked on it.
     */
    private View upView;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.setLiveListener(new LiveInListener() {
            public void onLaunch() {
                heard.add("onLaunch");
            }

            // Only onLaunch matters to these tests; the other live callbacks are left empty.
            public void onInitFail(String msg) {
            }

            public void onLiveStart() {
            }

            public void onLiveStop() {
            }

            public void memberForceout() {
            }

            public void memberKick() {
            }
        });
        sdk.setRtcStatusListener(new OnRtcStatusListener() {
            public void onOpen() {
                heard.add("onOpen");
            }

            public void onClose() {
                heard.add("onClose");
            }

            public void onConnectionInterrupted() {
            }

            public void onReConnectSuccess() {
            }
        });
        sdk.setRtcMemberListener(new OnRtcMemberListener() {
            public void onKick(RtcUserEntity entity) {
                heard.add("onKick " + entity.xid);
            }

            public void onUp(RtcUserEntity entity, View view) {
                upView = view;
                // Logs the user's xid, whether a view came with the event, and the repository's
                // apply status at that moment; 2 is read when a user is on stage.
                heard.add("onUp " + entity.xid + " " + (view != null) + " " + RtcInfoRepository.getInstance().getUserApplyStatus());
            }

            public void onDown(RtcUserEntity entity) {
                // After down, kick or close the apply status reads 0.
                heard.add("onDown " + entity.xid + " " + RtcInfoRepository.getInstance().getUserApplyStatus());
            }

            public void onOffline(RtcUserEntity entity, int reason) {
                heard.add("onOffline " + entity.xid + " " + reason);
            }

            public void onInvite() {
                heard.add("onInvite");
            }
        });
        sdk.setRtcErrorListener((code, msg) -> heard.add("onError " + code + " " + msg));
        // Every test starts with the student in the room and the stage open.
        enter();
    }

    @After
    public void tearDown() {
        sdk.release();
        teacher.disconnect();
        server.stop();
    }

    private String token(String uid, String password) throws Exception {
        Request request = new Request.Builder().url(server.httpUrl() + "/room/token")
                .post(new FormBody.Builder().add("uid", uid).add("password", password).add("courseId", "5001").build()).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").get("access_token").getAsString();
    }

    /** Student 2001 enters course 5001's room, teacher 1001's client joins it and opens the stage. */
    private void enter() throws Exception {
        FrameLayout ppt = new FrameLayout(activity);
        activity.setContentView(ppt);
        studentToken = token("2001", "learn123");
        // The presentation layout is set as content; the video layout is never attached.
        sdk.init(ppt, new FrameLayout(activity), studentToken, TFMode.LIVE_NORMAL);
        sdk.onResume();
        await("onLaunch");
        IO.Options options = new IO.Options();
        options.forceNew = true;
        teacherToken = token("1001", "teach123");
        options.query = "token=" + teacherToken;
        teacher = IO.socket(server.socketUrl(), options);
        // Handlers are registered before connect so no event can arrive unheard; each stores the
        // event's first argument, a JSON object with cmd and args.
        for (String event : new String[]{"rtc:apply", "rtc:down", "rtc:media", "rtc:respondinvite", "video:whiteboard"}) {
            teacher.on(event, args -> teacherGot.add((JSONObject) args[0]));
        }
        teacher.connect();
        // Waits up to about 5 s for the teacher socket to connect before the first operation.
        for (int i = 0; i < 500 && !teacher.connected(); i++) {
            Thread.sleep(10);
        }
        // Opening the stage is a teacher HTTP call; onOpen shows the student's SDK heard it.
        teacherDoes("open", 1, -1);
        await("onOpen");
    }

    /** Lets the main looper run until a heard event starts with the text, and takes it out. */
    private String await(String start) throws InterruptedException {
        // Idles first, then scans. Removing the match lets a later call wait for a second event
        // with the same prefix, as goUp does twice in one test.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (String event : heard) {
                if (event.startsWith(start)) {
                    heard.remove(event);
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + start + " in " + heard);
    }

    /** The teacher's stage operation, as the teacher's SDK posts it. */
    private void teacherDoes(String command, int xid, int job) throws Exception {
        // Every teacher operation must answer code 0, so a refused operation fails the test here.
        assertEquals(0, post("/cloudlive/rtc/operate", teacherToken, "command", command, "xid", "" + xid, "job", "" + job).getInt("code"));
    }

    /**
     * The token is always the first field; the rest are name and value pairs, so an odd count
     * throws when fields[i + 1] is read.
     */
    private JSONObject post(String path, String token, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("access_token", token);
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(server.httpUrl() + path).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    private JSONObject teacherGets(String event) throws InterruptedException {
        // Events of other commands are dropped on the way, so they are lost to later calls; the
        // loop fails once nothing has arrived for 5 s.
        for (JSONObject got; (got = teacherGot.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (got.optString("cmd").equals(event)) {
                return got.optJSONObject("args");
            }
        }
        throw new AssertionError("teacher got no " + event);
    }

    private <T> Callback<T> answer(final String name) {
        return new Callback<T>() {
            public void success(T result) {
                // A user entity is logged as "xid N" and any other result by its text, so "apply
                // ok" means the result was "ok".
                heard.add(name + " " + (result instanceof RtcUserEntity ? "xid " + ((RtcUserEntity) result).xid : result));
            }

            public void failed(String error) {
                heard.add(name + " failed " + error);
            }
        };
    }

    /** The student applies and the teacher takes the student up. */
    private void goUp() throws Exception {
        stage.apply(answer("apply"));
        assertEquals("apply ok", await("apply"));
        // The teacher's socket sees the apply carrying the student's xid before the teacher takes
        // the student up.
        assertEquals(2001, teacherGets("rtc:apply").getInt("xid"));
        teacherDoes("up", 2001, -1);
        assertEquals("onUp 2001 true 2", await("onUp"));
    }

    /** Waits until the room's RTC channel has the number of engines in it. */
    private void channelHas(int engines) throws InterruptedException {
        // Counts the server socket's clients in room rtc:5001, one per RTC engine that has joined
        // the channel, for up to about 5 s.
        for (int i = 0; i < 500 && server.socket().getRoomOperations("rtc:5001").getClients().size() != engines; i++) {
            Thread.sleep(10);
        }
        assertEquals(engines, server.socket().getRoomOperations("rtc:5001").getClients().size());
    }

    @Test
    public void anApplyReachesTheTeacherAndTheTeachersUpPutsTheUserOnStageWithAView() throws Exception {
        goUp();
        // Going up puts the student's engine into the channel.
        channelHas(1);
        // once up, an apply is refused by the server and a cancel by the code itself
        stage.apply(answer("again"));
        assertEquals("again failed already applied or on stage", await("again"));
        stage.cancel(answer("cancel"));
        // The cancel is refused with the SDK's own message, not the server's.
        assertEquals("cancel failed 你已上讲台！", await("cancel"));
        teacherDoes("close", 1, -1);
        // Closing the stage clears the apply status to 0 and empties the channel.
        await("onClose");
        assertEquals(0, RtcInfoRepository.getInstance().getUserApplyStatus());
        channelHas(0);
    }

    @Test
    public void beforeGoingUpOpenVideoFailsWithTheCodesOwnMessageAndACancelledApplyIsGone() throws Exception {
        stage.openVideo(answer("openVideo"));
        // Refused by the SDK before any request, with its own message.
        assertEquals("openVideo failed 你未上讲台", await("openVideo"));
        stage.apply(answer("apply"));
        await("apply ok");
        stage.cancel(answer("cancel"));
        assertEquals("cancel ok", await("cancel"));
        stage.cancel(answer("cancel"));
        // After a successful cancel, a second cancel reaches the server, which answers that
        // nothing was applied.
        assertEquals("cancel failed not applied", await("cancel"));
    }

    @Test
    public void openAndCloseOfVideoAndAudioReachTheMediaListenerAndTheTeacherAndSwapTurnsTheCamera() throws Exception {
        sdk.setRtcMediaStatusListener(new OnRtcMediaStatusListener() {
            public void onVideoClose(RtcUserEntity entity) {
                heard.add("onVideoClose " + entity.xid + " " + entity.video);
            }

            public void onVideoOpen(RtcUserEntity entity) {
                heard.add("onVideoOpen " + entity.xid + " " + entity.video);
            }

            public void onAudioOpen(RtcUserEntity entity) {
                heard.add("onAudioOpen " + entity.xid + " " + entity.audio);
            }

            public void onAudioClose(RtcUserEntity entity) {
                heard.add("onAudioClose " + entity.xid + " " + entity.audio);
            }
        });
        goUp();
        stage.closeVideo(answer("closeVideo"));
        assertEquals("closeVideo xid 2001", await("closeVideo"));
        // The entity's video value reads 10 after close and 11 after open; audio reads 10 after
        // close and 1 after the teacher reopens it.
        assertEquals("onVideoClose 2001 10", await("onVideoClose"));
        // The teacher sees each change on rtc:media with a job code: 2 for video close, 1 for
        // video open, 4 for audio close.
        assertEquals("{\"xid\":2001,\"job\":2,\"status\":10}", teacherGets("rtc:media").toString());
        stage.openVideo(answer("openVideo"));
        assertEquals("onVideoOpen 2001 11", await("onVideoOpen"));
        assertEquals(1, teacherGets("rtc:media").getInt("job"));
        stage.closeAudio(answer("closeAudio"));
        assertEquals("onAudioClose 2001 10", await("onAudioClose"));
        assertEquals(4, teacherGets("rtc:media").getInt("job"));
        // the teacher turns the user's microphone back on
        teacherDoes("media", 2001, 3);
        assertEquals("onAudioOpen 2001 1", await("onAudioOpen"));
        // swapping the video turns the engine's camera: the own view shows the other camera
        int front = ((ColorDrawable) upView.getBackground()).getColor();
        // The idle lets the main looper redraw before the color is compared; a second swap
        // restores the first color.
        stage.swapVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(front, ((ColorDrawable) upView.getBackground()).getColor());
        stage.swapVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(front, ((ColorDrawable) upView.getBackground()).getColor());
    }

    @Test
    public void downLeavesTheStageAndAKickPutsTheUserOff() throws Exception {
        goUp();
        stage.down(answer("down"));
        // Both the onDown event and the down callback arrive, and the teacher sees rtc:down with
        // the xid; a second down is refused by the SDK's own message.
        assertEquals("onDown 2001 0", await("onDown"));
        assertEquals("down xid 2001", await("down"));
        assertEquals(2001, teacherGets("rtc:down").getInt("xid"));
        stage.down(answer("again"));
        assertEquals("again failed 你已下讲台！", await("again"));
        goUp();
        // The kick reaches onKick and clears the apply status to 0.
        teacherDoes("kick", 2001, -1);
        assertEquals("onKick 2001", await("onKick"));
        assertEquals(0, RtcInfoRepository.getInstance().getUserApplyStatus());
    }

    @Test
    public void anotherUserOnStageComesWithAViewAndItsEngineDroppingIsHeard() throws Exception {
        goUp();
        String other = token("2002", "learn456");
        // Student 2002 applies directly over HTTP; the teacher's up then reaches this student's
        // member listener as another user on stage with a view.
        post("/cloudlive/rtc/operate", other, "command", "apply", "job", "-1");
        teacherDoes("up", 2002, -1);
        assertEquals("onUp 2002 true 2", await("onUp 2002"));
        // student 2002's engine joins the channel, then its connection drops
        JSONObject channel = post("/cloudlive/rtc/init", other).getJSONObject("data");
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + channel.getString("channelKey") + "&channel=5001&uid=2002&appid=" + channel.getString("appID");
        // over a websocket alone, so that the server sees the connection end at once
        options.transports = new String[]{"websocket"};
        Socket engine = IO.socket(server.socketUrl(), options).connect();
        channelHas(2);
        engine.disconnect();
        // Dropping that connection reaches onOffline with reason 1.
        assertEquals("onOffline 2002 1", await("onOffline"));
    }

    @Test
    public void anInviteReachesOnInviteAndRespondInviteAnswersIt() throws Exception {
        teacherDoes("invite", 2001, -1);
        await("onInvite");
        // The answer "1" accepts: the teacher gets the xid and the status as a string, and the
        // student goes up.
        stage.respondInvite("1", answer("respond"));
        assertEquals("respond ok", await("respond"));
        assertEquals("{\"xid\":2001,\"status\":\"1\"}", teacherGets("rtc:respondinvite").toString());
        assertEquals("onUp 2001 true 2", await("onUp"));
        stage.respondInvite("1", answer("again"));
        // Once answered, a further answer is refused because no invite is pending.
        assertEquals("again failed not invited", await("again"));
    }

    @Test
    public void anInviteOrItsAnswerWithoutDataIsIgnored() throws Exception {
        // Events without data must be dropped without throwing; the real invite after them still
        // arrives.
        stage.dispatchEvent("rtc:invite", null);
        stage.dispatchEvent("rtc:respondinvite", null);
        teacherDoes("invite", 2001, -1);
        await("onInvite");
    }

    @Test
    public void aBlockingEngineRequestAnswersTheOneEngineItMade() throws Exception {
        // The worker must be started and ready before an engine is requested.
        RtcWorkerThread worker = new RtcWorkerThread(activity);
        worker.start();
        worker.waitForReady();
        IRtcEngineEventHandler events = new IRtcEngineEventHandler() {
        };
        RtcEngine engine = worker.ensureRtcEngineReadyLock("app", true, events);
        assertNotNull(engine);
        // Asking again with the same app id returns the same engine instead of building another.
        assertSame(engine, worker.ensureRtcEngineReadyLock("app", true, events));
        worker.exit();
        worker.join();
    }

    @Test
    public void anEngineEventDuringReleaseDoesNotReachTheListener() throws Exception {
        RtcEventListener listener = (RtcEventListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RtcEventListener.class}, (proxy, method, args) -> heard.add(method.getName()) ? null : null);
        // The subclass makes an error arrive while the worker thread is being shut down during
        // release.
        RtcEngineHandler engine = new RtcEngineHandler(activity) {
            @Override
            public synchronized void deInitWorkerThread() {
                // the engine still reports while it shuts down
                onError(17);
                super.deInitWorkerThread();
            }
        };
        engine.setRtcEventListener(listener);
        engine.release();
        shadowOf(Looper.getMainLooper()).idle();
        // The idle flushes any callback posted to the main looper, so a missing onError means none
        // was delivered.
        assertFalse(heard.toString(), heard.contains("onError"));
    }

    @Test
    public void whenTheStageCannotBeJoinedTheErrorListenerHears() throws Exception {
        stage.apply(answer("apply"));
        await("apply ok");
        // Revoking the student's token after the apply makes joining fail when the teacher takes
        // the student up, and the server's message reaches the error listener with code 0.
        server.state.revokeToken(studentToken);
        teacherDoes("up", 2001, -1);
        assertEquals("onError 0 access token invalid", await("onError"));
    }

    private static void touch(IWhiteBoardOperator board, int action, float x, float y) {
        // Down and event time are both the current uptime; the 10 ms idle lets the board handle
        // the event before the next touch.
        long now = SystemClock.uptimeMillis();
        ((View) board).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void withDrawPowerALineReachesTheTeacherAsAStrokeAndUndoRemovesIt() throws Exception {
        sdk.setWhiteboardPowerListener(new OnWhiteboardPowerListener() {
            public void onDrawEnable(RtcUserEntity entity) {
                heard.add("onDrawEnable " + entity.xid);
            }

            public void onDrawDisable(RtcUserEntity entity) {
                heard.add("onDrawDisable " + entity.xid);
            }
        });
        IWhiteBoardOperator board = sdk.getWhiteboardOperator();
        ((CloudWhiteBoardView) board).addWhiteBoard(10001, true);
        goUp();
        // Power job 1 grants drawing and job 2 takes it away.
        teacherDoes("power", 2001, 1);
        assertEquals("onDrawEnable 2001", await("onDrawEnable"));
        board.setDrawType(1);
        board.setPaintColor(0xff0000ff);
        board.setStrokeWidth(3);
        touch(board, MotionEvent.ACTION_DOWN, 30, 30);
        touch(board, MotionEvent.ACTION_MOVE, 90, 60);
        touch(board, MotionEvent.ACTION_UP, 150, 90);
        JSONObject stroke = new JSONObject(teacherGets("video:whiteboard").getString("metadata"));
        // Stroke metadata carries the user's xid as x, the page as p and 18 as the type for this
        // line; c is a pipe-separated list.
        assertEquals("2001 10001 18", stroke.get("x") + " " + stroke.get("p") + " " + stroke.get("t"));
        String[] line = stroke.getString("c").split("\\|");
        // The fields after the stroke's id are 1, the color set as 0xff0000ff shown as 255, and
        // the width 3.
        assertEquals("1 255 3.0", line[1] + " " + line[2] + " " + line[3]);
        board.undoDrawable();
        String[] undone = new JSONObject(teacherGets("video:whiteboard").getString("metadata")).getString("c").split("\\|");
        // Undo sends the same id with 0 in place of 1; redo sends the same id with 1 again.
        assertEquals(line[0] + " 0", undone[0] + " " + undone[1]);
        board.redoDrawable();
        assertEquals(line[0] + "|1", new JSONObject(teacherGets("video:whiteboard").getString("metadata")).getString("c").substring(0, line[0].length() + 2));
        // a text of the size set
        board.setDrawType(5);
        board.setTextSize(24);
        touch(board, MotionEvent.ACTION_DOWN, 20, 150);
        touch(board, MotionEvent.ACTION_UP, 20, 150);
        // The text tool opens a dialog; 400 ms of looper time lets it show before its content is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The editor layout is the dialog content's first child, with the EditText as its first
        // child; clicking the layout commits the text.
        FrameLayout editor = (FrameLayout) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) editor.getChildAt(0)).setText("Hi");
        editor.performClick();
        stroke = new JSONObject(teacherGets("video:whiteboard").getString("metadata"));
        String[] text = stroke.getString("c").split("\\|");
        // 24 px, in this board's page units
        assertEquals("15 34.782608 Hi", stroke.get("t") + " " + text[3] + " " + text[5]);
        teacherDoes("power", 2001, 2);
        assertEquals("onDrawDisable 2001", await("onDrawDisable"));
    }
}
