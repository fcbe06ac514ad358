/*
 * Robolectric tests of a teacher running an interactive class. setUp starts the platform server,
 * then logs in and loads courses while RxJava runs inline, so setUp only returns once both are
 * done. It then restores the real schedulers and builds the presenter. Every listener appends a
 * short line to heard, and each test drives the presenter, waits on the main looper with await
 * until the expected line shows up, and then checks the order or content of heard and the server's
 * state. Two tests call the layout controller and the RTC dispatcher directly, without a class.
 */
package com.zalrerex.cloudlivepublish;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.interfaces.IDocument;
import com.zalrerex.cloudlivepublish.interfaces.ILive;
import com.zalrerex.cloudlivepublish.interfaces.ILogin;
import com.zalrerex.cloudlivepublish.interfaces.OnWhiteboardRecoverListener;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDataBean;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.RtcApplyEntity;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.presenter.CoursePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.DocumentPresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.SocketManager;
import com.zalrerex.cloudlivepublish.presenter.UserManager;
import com.zalrerex.cloudlivepublish.rtc.LiveRtcPresenterImpl;
import com.zalrerex.cloudlivepublish.rtc.RtcMessageRouter;
import com.zalrerex.cloudlivepublish.rtc.layout.LiveTranscodingLayoutController;
import com.zalrerex.cloudlivepublish.rtc.sockets.RtcDispatcher;
import com.zalrerex.cloudlivepublish.rtc.entity.RtcUserEntity;
import com.zalrerex.cloudlivepublish.rtc.interfaces.Callback;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.cloudlivepublish.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.cloudlivepublish.whiteboard.FabicRecoverManager;
import com.zalrerex.cloudlivepublish.whiteboard.OnWhiteboardPowerListenter;
import com.zalrerex.cloudlivepublish.whiteboard.WhiteBoardPresenterImpl;
import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.agora.rtc.live.LiveTranscoding;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teacher's interactive class through LiveRtcPresenterImpl and WhiteBoardPresenterImpl, after
 * teacher 1001 logged in and entered course 5001. Student 2001 is played by HTTP calls to the
 * stage, a raw socket in the RTC channel, and for the whiteboard an HtSdk in the same room.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherRtcTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test in setUp and stopped in tearDown, so no state is shared through
     * it between tests.
     */
    private PlatformServer server;
    private LiveRtcPresenterImpl presenter;
    /**
     * Set only by studentJoinsChannel, so it stays null in tests that never bring a student engine
     * into the channel; tearDown checks for that.
     */
    private Socket studentEngine;
    /** What the listeners heard, in order. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Views handed to onUp, in arrival order: index 0 is the teacher's own view and later entries
     * belong to students brought up on stage.
     */
    private final List<View> views = new CopyOnWriteArrayList<>();
    /**
     * Records live start and stop results as lines such as "started" or "stop failed <msg>"; the
     * kick callback records nothing.
     */
    private final ILive.LiveListener liveListener = new ILive.LiveListener() {
        public void onStartLiveSuccess() {
            heard.add("started");
        }

        public void onStartLiveFail(String msg) {
            heard.add("start failed " + msg);
        }

        public void onStopLiveSuccess() {
            heard.add("stopped");
        }

        public void onStopLiveFail(String msg) {
            heard.add("stop failed " + msg);
        }

        public void onKickZhubo() {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        // With trampoline schedulers, Rx work meant for io or the main thread runs on the calling
        // thread, so the login and course callbacks below finish before setUp moves on.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        CloudLiveSdkIniter.init(app);
        UserManager.getInstance().login(app, "1001", "teach123", new ILogin.LoginCallback() {
            public void onLoginFail(int code, String msg) {
            }

            public void onLoginSuccess(UserBean user) {
            }
        });
        ICourse.CoursePresenter courses = new CoursePresenterImpl();
        courses.loadCourses(new ICourse.LoadCoursesCallback() {
            public void onLoadCoursesSuccess(List<CourseBean> list) {
                // Takes the first course the teacher has and asks whether it may go live;
                // list.get(0) assumes the success callback never gets an empty list.
                courses.checkAllowedToLive(list.get(0), new ICourse.CheckAllowToLiveCallback() {
                    public void onAllowedToLive(CourseBean bean) {
                    }

                    public void onNotAllowedToLive(int code, String msg) {
                    }
                });
            }

            public void onNoCourseData() {
            }
        });
        // from here on replies come as they do in the app: later, on the main thread
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        // Each member callback writes its event and the user's xid, for example "up 2001", which
        // is the text the tests wait for; onUp also keeps the view it gets.
        presenter = new LiveRtcPresenterImpl(app, new OnRtcMemberListener() {
            public void onUp(RtcUserEntity entity, View view) {
                heard.add("up " + entity.getXid());
                views.add(view);
            }

            public void onDown(RtcUserEntity entity) {
                heard.add("down " + entity.getXid());
            }

            public void onKick(RtcUserEntity entity) {
                heard.add("kick " + entity.getXid());
            }

            public void onOffline(RtcUserEntity entity, int why) {
                heard.add("offline " + entity.getXid() + " " + why);
            }

            public void onApply(RtcApplyEntity entity) {
                heard.add("apply " + entity.getXid());
            }

            public void onCancle(RtcApplyEntity entity) {
                heard.add("cancel " + entity.getXid());
            }
        });
        presenter.setLiveListener(liveListener);
    }

    @After
    public void tearDown() {
        // The presenter and the SDK are released before the server stops, so their shutdown still
        // reaches a live server.
        presenter.onDestroy();
        HtSdk.getInstance().release();
        if (studentEngine != null) {
            studentEngine.disconnect();
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    private static void await(BooleanSupplier condition) {
        // At most 500 passes, each draining the main looper and then sleeping 20 ms, which gives
        // the 10 s limit; it returns early once the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checks one last time, so a condition that never became true fails the test here instead
        // of letting it run on.
        assertTrue(condition.getAsBoolean());
    }

    private void awaitHeard(String line) {
        await(() -> heard.contains(line));
    }

    /**
     * Builds a callback that records "<name> ok" or "<name> failed <msg>", so a test can wait for
     * the exact outcome of one call.
     */
    private Callback<String> result(String name) {
        return new Callback<String>() {
            public void success(String msg) {
                heard.add(name + " ok");
            }

            public void failed(String msg) {
                heard.add(name + " failed " + msg);
            }
        };
    }

    /** The RTC engine is up (the teacher's own view shown), the room socket in and the class started. */
    private void startClass() {
        presenter.onResume();
        // The teacher's own engine is member 1, so "up 1" means its view has been created.
        awaitHeard("up 1");
        await(() -> SocketManager.getInstance().connected());
        // The live start is only sent once the room socket is connected; otherwise the start would
        // race the connection.
        presenter.startLive();
        awaitHeard("started");
    }

    /** A call of the platform as student 2001 of the course. */
    private JsonObject student(String path, String... form) throws Exception {
        // Each call gets a fresh token for user 2001 with role "user" in course 5001; the
        // remaining arguments are read as name/value pairs, so an odd count would index past the
        // end of the array.
        FormBody.Builder body = new FormBody.Builder().add("access_token", server.state.issueToken("2001", "user", "5001"));
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request request = new Request.Builder().url(server.httpUrl() + path).post(body.build()).build();
        // Runs the request synchronously on the test thread and parses the whole reply as a JSON
        // object.
        return JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
    }

    /** Student 2001's RTC engine joins the course's channel with the key the platform gives. */
    private void studentJoinsChannel() throws Exception {
        // The init reply's data holds the channel key, the channel, the xid and the app ID that
        // the engine's query needs.
        JsonObject rtc = student("/cloudlive/rtc/init").getAsJsonObject("data");
        IO.Options options = new IO.Options();
        // forceNew makes socket.io open its own connection instead of sharing a cached manager
        // with the teacher's sockets.
        options.forceNew = true;
        options.query = "token=" + rtc.get("channelKey").getAsString() + "&channel=" + rtc.get("channel").getAsString()
                + "&uid=" + rtc.get("xid").getAsString() + "&appid=" + rtc.get("appID").getAsString() + "&audio=true&video=true";
        // The RTC service address is read from a system property; a test below changes it to make
        // engine start fail.
        studentEngine = IO.socket(System.getProperty("zalrerex.rtc.url"), options);
        studentEngine.connect();
    }

    /** The stage is open, and student 2001 applied and is in the channel. */
    private void studentApplies() throws Exception {
        startClass();
        presenter.openRtc(result("open"));
        awaitHeard("open ok");
        studentJoinsChannel();
        // Job -1 is sent as the apply's job; a code of 0 means the platform accepted the apply,
        // and the teacher should then hear "apply 2001".
        assertEquals(0, student("/cloudlive/rtc/operate", "command", "apply", "xid", "2001", "job", "-1").get("code").getAsInt());
        awaitHeard("apply 2001");
    }

    @Test
    public void rtcClassStartsWithTheTeachersVideoAndStops() {
        startClass();
        // One view and one RTC user means only the teacher is present right after the start.
        assertEquals(1, views.size());
        assertTrue(views.get(0) instanceof SurfaceView);
        assertEquals(1, presenter.getRtcUserEntityList().size());
        // Both the app side (a live course is set) and the server side (the course is flagged
        // living) must agree that the class is live.
        assertTrue(DataRepository.getLiveCourse() != null && server.state.find("courses", "courseId", "5001").get("living").getAsBoolean());
        // A second startLive while live, then a stop: the exact list checked below proves the
        // repeated start added no line before the stop reply.
        presenter.startLive();
        presenter.stopLive();
        awaitHeard("stopped");
        assertEquals("[up 1, started, stopped]", heard.toString());
        assertTrue(!server.state.find("courses", "courseId", "5001").get("living").getAsBoolean());
        // Stopping a class that is no longer live fails with the platform's not-started message,
        // passed through unchanged.
        presenter.stopLive();
        awaitHeard("stop failed 未开始直播");
    }

    @Test
    public void classStartAndStopReachTheStudentsRoomAndItsPlayback() {
        HtSdk sdk = HtSdk.getInstance();
        sdk.setLiveListener(new LiveInListener() {
            public void onLaunch() {
            }

            public void onInitFail(String msg) {
            }

            public void onLiveStart() {
                heard.add("student start");
            }

            public void onLiveStop() {
                heard.add("student stop");
            }

            public void memberForceout() {
            }

            public void memberKick() {
            }
        });
        // The student's SDK gets one FrameLayout for both of its containers; only the events and
        // the playback data are checked here.
        FrameLayout room = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        String token = server.state.issueToken("2001", "user", "5001");
        sdk.init(room, room, token, TFMode.LIVE_NORMAL);
        // Waits until the student's SDK is the single client in room 5001, so the start event
        // cannot go out before it is listening.
        await(() -> server.socket().getRoomOperations("5001").getClients().size() == 1);
        startClass();
        awaitHeard("student start");
        presenter.stopLive();
        awaitHeard("student stop");
        sdk.setPlaybackListener(new PlaybackListener() {
            public void initSuccess() {
                heard.add("playback");
            }

            public void onInitFail(String msg) {
                heard.add("playback failed " + msg);
            }
        });
        // The same SDK is initialised again in playback mode with the same token; the class that
        // just stopped must leave exactly one album.
        sdk.init(room, room, token, TFMode.PLAYBACK_NORMAL);
        awaitHeard("playback");
        assertEquals(1, PlaybackDataManage.getInstance().getAlbumList().size());
    }

    @Test
    public void engineErrorsAndChannelDropsReachTheirListeners() {
        presenter.setRtcErrorListener((code, msg) -> heard.add("error " + code));
        presenter.setRtcStatusListener(new OnRtcStatusListener() {
            public void onConnectionInterrupted() {
                heard.add("interrupted");
            }

            public void onReConnectSuccess() {
                heard.add("reconnected");
            }
        });
        startClass();
        // the platform drops the teacher's engine from the channel
        await(() -> server.socket().getRoomOperations("rtc:5001").getClients().size() == 1);
        server.socket().getRoomOperations("rtc:5001").getClients().iterator().next().disconnect();
        awaitHeard("interrupted");
        // no channel service where the setting points
        System.setProperty("zalrerex.rtc.url", "http://127.0.0.1:1");
        presenter.refresh();
        awaitHeard("error 110");
    }

    @Test
    public void applicantGoesUpWithAViewAndIsKicked() throws Exception {
        studentApplies();
        // The applicant is queued with its numeric xid before anything is decided.
        assertEquals(2001, presenter.getRtcApplyList().get(0).getXid());
        presenter.up(2001, result("up"));
        awaitHeard("up 2001");
        // Bringing the applicant up takes it out of the apply list and adds it to the stage users,
        // next to the teacher.
        assertTrue(presenter.getRtcApplyList().isEmpty());
        assertEquals(2, presenter.getRtcUserEntityList().size());
        assertTrue(views.get(1) instanceof SurfaceView);
        presenter.kick(2001, result("kick"));
        awaitHeard("kick 2001");
        assertEquals(1, presenter.getRtcUserEntityList().size());
        // A second kick of a user who already left fails with the stage's own message instead of
        // being ignored.
        presenter.kick(2001, result("again"));
        awaitHeard("again failed not on stage");
    }

    @Test
    public void stageUsersMediaAndDrawPowerReachTheirListeners() throws Exception {
        // Each line carries the flag read after the change, so "audio off false" also shows that
        // the entity was updated before the listener ran.
        presenter.setRtcMediaStatusListener(new OnRtcMediaStatusListener() {
            public void onAudioOpen(RtcUserEntity entity) {
                heard.add("audio on " + entity.isAudioOpen());
            }

            public void onAudioClose(RtcUserEntity entity) {
                heard.add("audio off " + entity.isAudioOpen());
            }

            public void onVideoOpen(RtcUserEntity entity) {
                heard.add("video on " + entity.isVideoOpen());
            }

            public void onVideoClose(RtcUserEntity entity) {
                heard.add("video off " + entity.isVideoOpen());
            }
        });
        presenter.setWhiteboardPowerListener(new OnWhiteboardPowerListenter() {
            public void onDrawEnable(RtcUserEntity entity) {
                heard.add("draw on " + entity.getXid());
            }

            public void onDrawDisable(RtcUserEntity entity) {
                heard.add("draw off " + entity.getXid());
            }
        });
        studentApplies();
        presenter.up(2001, result("up"));
        awaitHeard("up 2001");
        // Every close and open below is awaited before the next call, so each listener line is
        // matched to exactly one command.
        presenter.closeAudio(2001, result("close audio"));
        awaitHeard("audio off false");
        presenter.openAudio(2001, result("open audio"));
        awaitHeard("audio on true");
        presenter.closeVideo(2001, result("close video"));
        awaitHeard("video off false");
        presenter.openVideo(2001, result("open video"));
        awaitHeard("video on true");
        presenter.giveDrawPower(2001, result("give"));
        awaitHeard("draw on 2001");
        presenter.cancelDrawPower(2001, result("cancel"));
        awaitHeard("draw off 2001");
    }

    @Test
    public void stageRefusesWhatItsRulesDoNotAllow() throws Exception {
        startClass();
        // The order matters: up is refused first because the stage is closed, then, once it is
        // open, because 2001 never applied.
        presenter.up(2001, result("closed"));
        awaitHeard("closed failed rtc is not open");
        presenter.openRtc(result("open"));
        awaitHeard("open ok");
        presenter.up(2001, result("unapplied"));
        awaitHeard("unapplied failed not applied");
        // A student may not kick user 1, the teacher; the platform answers with a message naming
        // the refused command.
        assertEquals("not allowed: kick", student("/cloudlive/rtc/operate", "command", "kick", "xid", "1", "job", "-1").get("msg").getAsString());
        presenter.closeRtc(result("close"));
        awaitHeard("close ok");
    }

    /** The teacher's board in an activity, sending through the class. */
    private CloudWhiteBoardView teacherBoard(Activity activity, WhiteBoardPresenterImpl board) {
        CloudWhiteBoardView view = new CloudWhiteBoardView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 225));
        board.setWhiteboardView(view);
        presenter.setWhiteBoardPresenter(board);
        return view;
    }

    private static void drawLine(CloudWhiteBoardView view) {
        // Draw type 1 is the type the student's copy must show after the line is sent.
        view.setDrawType(1);
        // A down, two moves and an up; the last move repeats the up point so the stroke ends where
        // it stops.
        float[][] points = {{30, 30}, {90, 60}, {150, 90}, {150, 90}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < points.length; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], points[i][0], points[i][1], 0));
            // The looper is drained after each event so the view handles the touches in order, as
            // a real touch stream would.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void teachersLineReachesTheStudentsBoardWhichTurnsPagesWithIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WhiteBoardPresenterImpl board = new WhiteBoardPresenterImpl();
        CloudWhiteBoardView view = teacherBoard(activity, board);
        Activity studentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ppt = new FrameLayout(studentActivity);
        studentActivity.setContentView(ppt, new ViewGroup.LayoutParams(300, 225));
        // The student logs in with uid, password and course to get the access token for its own
        // SDK.
        Request token = new Request.Builder().url(server.httpUrl() + "/room/token")
                .post(new FormBody.Builder().add("uid", "2001").add("password", "learn123").add("courseId", "5001").build()).build();
        HtSdk.getInstance().init(ppt, new FrameLayout(studentActivity), JsonParser.parseString(new OkHttpClient().newCall(token).execute()
                .body().string()).getAsJsonObject().getAsJsonObject("data").get("access_token").getAsString(), TFMode.LIVE_NORMAL);
        // The SDK places its whiteboard view as the first child of the PPT container; that view
        // and the student's room join must both exist before the class starts.
        await(() -> ppt.getChildCount() > 0 && server.socket().getRoomOperations("5001").getClients().size() == 1);
        CloudWhiteBoardView studentView = (CloudWhiteBoardView) ppt.getChildAt(0);
        startClass();
        // Adding page 10001 and showing it must give the student's board one page with that same
        // pid.
        board.addWhiteBoard(10001, true);
        await(() -> studentView.getPageInfoList().size() == 1 && studentView.getPageInfoList().get(0).getPid() == 10001);
        drawLine(view);
        // The teacher's own board holds the line at once; the student's copy arrives over the room
        // socket, hence the await.
        assertEquals(1, view.getWatchFabricView().getDrawableList().size());
        await(() -> studentView.getWatchFabricView().getDrawableList().size() == 1);
        assertEquals(1, studentView.getWatchFabricView().getDrawableList().get(0).getDrawType());
        // After a second page is added and shown, the student moves to index 1, and that page's
        // drawable list is empty, so the line stays on the first page.
        board.addWhiteBoard(10002, true);
        await(() -> studentView.getCurrentPage() == 1);
        assertTrue(studentView.getWatchFabricView().getDrawableList().isEmpty());
        // prePage goes back to index 0 on the student's side as well.
        board.prePage();
        await(() -> studentView.getCurrentPage() == 0);
    }

    private void listenForRecovery() {
        presenter.setWhiteboardRecoverListener(new OnWhiteboardRecoverListener() {
            public void onRecoverSuccess(boolean recovered) {
                heard.add("recovered " + recovered);
            }

            public void onFail(int code, String msg) {
                heard.add("recover failed " + msg);
            }
        });
    }

    @Test
    public void reloadReleasesTheEngineItReplaces() {
        startClass();
        heard.clear();
        presenter.refresh();
        awaitHeard("up 1");
        // After refresh exactly one RtcWorkerThread is alive, so the replaced engine's worker
        // thread has ended instead of running next to the new one.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.zalrerex.rtc.RtcWorkerThread && t.isAlive()).count());
    }

    @Test
    public void theTeachersVideoComesUpWhenTheUserIsGoneAsTheEngineStarts() {
        PlatformServer.Route init = server.routeOf("/cloudlive/rtc/init");
        // The server's init handler is wrapped: its reply is built first, then the logged-in user
        // is cleared, so the engine starts after the user is gone.
        server.route("/cloudlive/rtc/init", request -> {
            Object reply = init.handle(request);
            DataRepository.setUser(null);
            return reply;
        });
        presenter.onResume();
        // With no user left, the teacher's view still comes up, under xid 0.
        awaitHeard("up 0");
    }

    @Test
    public void aWaitingUserWhoLeavesIsNotLaidOut() throws Exception {
        // The uid 1 given to the constructor is in the layout without an addUser call, as the
        // expected list shows.
        LiveTranscodingLayoutController layout = new LiveTranscodingLayoutController(null, 1);
        // users 1 to 9 are laid out, 10 and 11 wait
        for (int uid = 2; uid <= 11; uid++) {
            layout.addUser(uid);
        }
        // Removing waiting user 10 first means the slot freed by removing 2 goes to 11; had 10
        // stayed, it would be laid out in that slot.
        layout.removeUser(10);
        layout.removeUser(2);
        // The TranscodingUser entries are read from LiveTranscoding's users field by reflection,
        // and their uids are sorted for the comparison.
        java.lang.reflect.Field users = LiveTranscoding.class.getDeclaredField("users");
        users.setAccessible(true);
        List<?> laidOut = (List<?>) users.get(layout.getLiveTranscoding());
        assertEquals("[1, 3, 4, 5, 6, 7, 8, 9, 11]", laidOut.stream()
                .map(u -> ((LiveTranscoding.TranscodingUser) u).uid).sorted().collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void anRtcEventLeftWaitingIsDroppedOnDestroy() throws Exception {
        RtcDispatcher dispatcher = new RtcDispatcher(new RtcMessageRouter());
        JSONObject stop = new JSONObject("{cmd:'rtc:stop'}");
        // dispatcher.call runs on its own thread, like a socket callback, and join makes sure it
        // has returned before destroy.
        Thread socketThread = new Thread(() -> dispatcher.call(stop));
        socketThread.start();
        socketThread.join();
        dispatcher.destroy();
        // No assert here: the test passes if draining the main looper after destroy throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reloadResumesTheClassAndRebuildsTheBoardFromStoredLines() throws Exception {
        presenter.setLiveDurationListener(second -> heard.add("time " + second));
        presenter.setWhiteboardPowerListener(new OnWhiteboardPowerListenter() {
            public void onDrawEnable(RtcUserEntity entity) {
                heard.add("draw on");
            }

            public void onDrawDisable(RtcUserEntity entity) {
            }
        });
        listenForRecovery();
        WhiteBoardPresenterImpl board = new WhiteBoardPresenterImpl();
        CloudWhiteBoardView view = teacherBoard(Robolectric.buildActivity(Activity.class).setup().get(), board);
        studentApplies();
        // "time 0" is the first tick of the live-duration listener after the class starts.
        awaitHeard("time 0");
        presenter.up(2001, result("up"));
        // the power is for a user on the stage: given once the up is done
        awaitHeard("up ok");
        presenter.giveDrawPower(2001, result("give"));
        awaitHeard("draw on");
        board.addWhiteBoard(10001, true);
        // the student draws a line on the page the teacher shows
        String line = "{\"x\":\"2001\",\"p\":10001,\"c\":\"s1_l1|1|16711680|5.0|80.0,80.0,400.0,240.0\",\"st\":1.0,\"t\":18,\"n\":1}";
        // Code 0 means the platform accepted the line from the student, which now has draw power.
        assertEquals(0, student("/cloudlive/rtc/cmd", "cmd", line).get("code").getAsInt());
        // Before the reload the live info reports the stage as not open; after refresh it reports
        // it open, so the reload reads the stage state again.
        assertTrue(!presenter.getLiveInfo().isRtcOpen());
        heard.clear();
        presenter.refresh();
        awaitHeard("started");
        assertTrue(heard.contains("up 1") && presenter.getLiveInfo().isRtcOpen());
        // The board is rebuilt from the stored lines even though recovery reports false, so one
        // drawable is on page 10001 afterwards.
        awaitHeard("recovered false");
        await(() -> view.getWatchFabricView().getDrawableList().size() == 1);
        assertEquals(10001, view.getPageInfoList().get(view.getCurrentPage()).getPid());
        // page turns are sent again after the board's reset
        board.addWhiteBoard(10002, true);
        // The class's init data seen by a student must record the new page 10002 in its step
        // string.
        assertTrue(student("/cloudlive/live/init", "params", "5001").getAsJsonObject("InitData").get("step").getAsString().contains("|10002|"));
    }

    @Test
    public void reloadBringsBackTheDocumentShownWithItsPages() throws Exception {
        // the whiteboard pages that another test's class kept for its recovery
        FabicRecoverManager.clear();
        listenForRecovery();
        WhiteBoardPresenterImpl board = new WhiteBoardPresenterImpl();
        CloudWhiteBoardView view = teacherBoard(Robolectric.buildActivity(Activity.class).setup().get(), board);
        startClass();
        board.addWhiteBoard(10001, true);
        DocDataBean seed = new DocDataBean();
        seed.id = "7001";
        // Loading document 7001 and adding its pages, with the flags false and true, brings the
        // board to 4 pages in total.
        new DocumentPresenterImpl(app).loadDocument(seed, new IDocument.LoadDocumentDetailCallback() {
            public void onLoadDocumentDetailSuccess(DocDetailBean detail) {
                board.addPageDatas(detail, false, true);
            }

            public void onLoadDocumentDetailFail(int code, String msg) {
            }
        });
        await(() -> view.getTotalPage() == 4);
        // Moves one page forward so the reload has to bring back a page that is not the first.
        board.nextPage();
        heard.clear();
        presenter.refresh();
        awaitHeard("recovered true");
        // After refresh reports "recovered true", the page count is back at 4.
        assertEquals(4, view.getTotalPage());
        // the document's second page, as its first was inserted first: id 2
        assertEquals(2, view.getPageInfoList().get(view.getCurrentPage()).getPid());
    }
}
