/*
 * Runs LivePresenterImpl end to end under Robolectric against a PlatformServer started for each
 * test. setUp shadows the camera with CameraDevice, makes RxJava's io and main schedulers run work
 * inline, hands the VODResService binder to bindService, logs teacher 1001 in, enters course 5001
 * and prepares a presenter with its preview. Tests then start, stop, pause or reroute the push and
 * check two things: the ordered `heard` list that both listeners append to, and the server's
 * stored course record (living, liveId, flvTags, pushPath). The push runs on real threads, so
 * await polls with a deadline while advancing the main looper, and tearDown destroys the presenter
 * before resetting the Rx hooks and stopping the server.
 */
package com.zalrerex.cloudlivepublish;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.interfaces.Callback;
import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.interfaces.ILive;
import com.zalrerex.cloudlivepublish.interfaces.ILogin;
import com.zalrerex.cloudlivepublish.model.LiveInitModel;
import com.zalrerex.cloudlivepublish.model.LiveStreamAuthModel;
import com.zalrerex.cloudlivepublish.model.MediaConfig;
import com.zalrerex.cloudlivepublish.model.bean.LiveInitInfo;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.SpeedLine;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.presenter.CoursePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.LivePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.UserManager;
import com.zalrerex.cloudlivepublish.tunnel.QuicManager;
import com.zalrerex.cloudlivepublish.vod.VODResService;
import com.zalrerex.cloudlivepublish.vod.VODResServiceManager;
import com.zalrerex.livepublish.config.PublishConfig;
import com.zalrerex.livepublish.event.PublishStreamListener;
import com.zalrerex.livepublish.publisher.LivePublisher;
import com.zalrerex.livepublish.view.AspectTextureView;
import com.zalrerex.livestreaming.core.MediaMuxerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.device.CameraDevice;
import standin.tunnel.DordarelTunnel;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live push jobs through LivePresenterImpl, as the teacher module runs them, after the teacher
 * logged in and entered course 5001: the stand-in camera, microphone and encoders feed the stream,
 * the stand-in RTMP sender pushes to the platform stand-in's receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class)
public class TeacherLivePushTest {
    /**
     * The Robolectric application, shared by the service binding, every presenter and publisher
     * made here, and the connectivity broadcast in setNetwork.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, so course state such as living or flvTags never carries over from one
     * test to the next.
     */
    private PlatformServer server;
    /**
     * Tests that destroy the presenter themselves set this to null so tearDown does not destroy it
     * a second time.
     */
    private LivePresenterImpl live;
    private AspectTextureView view;
    /** What the stream and live listeners heard, in order. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each stream event becomes a short tag; these arrive on publisher threads while await reads
     * the list on the test thread, which is why heard is a copy-on-write list.
     */
    private final PublishStreamListener streamListener = new PublishStreamListener() {
        public void onStreamOpenSuccess() { heard.add("open"); }
        public void onStreamOpenFail() { heard.add("openFail"); }
        public void onStreamCloseSuccess() { heard.add("close"); }
        public void onStreamCloseFail() { heard.add("closeFail"); }
        public void onStreamReconnecting() { heard.add("reconnecting"); }
        public void onStreamReconnectSuccess() { heard.add("reconnected"); }
        public void onStreamReconnectFail() { heard.add("reconnectFail"); }
        public void onStreamWritFail() { heard.add("writeFail"); }
    };
    /**
     * Presenter-level results; onStartLiveSuccess fires before the stream reports open, so
     * "started" precedes "open" in heard.
     */
    private final ILive.LiveListener liveListener = new ILive.LiveListener() {
        public void onStartLiveSuccess() { heard.add("started"); }
        public void onStartLiveFail(String error) { heard.add("startFail"); }
        public void onStopLiveSuccess() { heard.add("stopped"); }
        public void onStopLiveFail(String error) { heard.add("stopFail"); }
        public void onKickZhubo() { heard.add("kicked"); }
    };

    @Before
    public void setUp() throws Exception {
        // Installed before the SDK is initialized or a presenter is made, so every camera opened
        // in this test is the shadowed one.
        CameraDevice.install();
        server = PlatformServer.start();
        server.applySettings();
        // With trampoline schedulers the Rx chains behind login and course loading run on the
        // calling thread, so their results are in place when the next statement runs and setUp can
        // leave their callbacks empty.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // The system's part of the recording service's bind: the service and its binder.
        IBinder binder = Robolectric.buildService(VODResService.class).create().get().onBind(new Intent(app, VODResService.class));
        // Robolectric delivers a bindService connection only for a component registered this way;
        // this is what lets the SDK reach the recording service whose records the start/stop test
        // reads.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VODResService.class), binder);
        CloudLiveSdkIniter.init(app);
        // A failed login is not reported here; it shows up later as failing assertions in the test
        // itself.
        UserManager.getInstance().login(app, "1001", "teach123", new ILogin.LoginCallback() {
            public void onLoginFail(int code, String msg) {
            }

            public void onLoginSuccess(UserBean user) {
            }
        });
        ICourse.CoursePresenter courses = new CoursePresenterImpl();
        courses.loadCourses(new ICourse.LoadCoursesCallback() {
            public void onLoadCoursesSuccess(List<CourseBean> list) {
                for (CourseBean course : list) {
                    // Only course 5001 is checked; the check is what enters the course that
                    // startLive later works on.
                    if (course.courseId.equals("5001")) {
                        courses.checkAllowedToLive(course, new ICourse.CheckAllowToLiveCallback() {
                            public void onAllowedToLive(CourseBean bean) {
                            }

                            public void onNotAllowedToLive(int code, String msg) {
                            }
                        });
                    }
                }
            }

            public void onNoCourseData() {
            }
        });
        // As initLiveManager does: the preview view, the presenter, prepare.
        view = new AspectTextureView(app);
        live = new LivePresenterImpl(app, view);
        live.setStreamerListener(streamListener);
        live.setLiveListener(liveListener);
        // prepare must return true before onResume; every test assumes a prepared presenter.
        assertTrue(live.prepare());
        // Resuming starts the preview, which is what cameraFrames detects and what the pause tests
        // expect to stop.
        live.onResume();
    }

    @After
    public void tearDown() {
        // Null when the test already destroyed the presenter.
        if (live != null) {
            live.onDestroy();
        }
        // Cleared so the inline schedulers do not leak into other test classes in the same JVM.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    /**
     * Looked up anew on each call, so awaits polling it see the server's latest writes.
     */
    private JsonObject course() {
        return server.state.find("courses", "courseId", "5001");
    }

    /**
     * Fails with the events heard so far once 20 s of wall time pass; each round idles the main
     * looper for 20 ms of its clock and sleeps 20 ms, keeping both clocks roughly in step.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, heard " + heard, System.currentTimeMillis() < end);
            // The main looper's clock moves with real time, so delayed retries come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void prepareShowsTheCameraPreview() {
        // The view keeps the course's 640x360 stream shape, and the camera previews on it.
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(640, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(640, android.view.View.MeasureSpec.EXACTLY));
        // An exact 640x640 spec keeps the width and sets the height to 640 × 9 / 16 = 360.
        assertEquals(640, view.getMeasuredWidth());
        assertEquals(360, view.getMeasuredHeight());
        // prepare opened camera 0; swapCameraOpensTheOtherCamera expects 1 after a swap.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(cameraFrames());
        // Drains work prepare posted to the main looper before tearDown destroys the presenter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLivePushesTheStreamAndStopLiveEndsIt() throws Exception {
        live.startLive();
        await(() -> heard.contains("open"));
        // The presenter reports success before the stream opens, so "started" is the first event.
        assertEquals("started", heard.get(0));
        assertTrue(course().get("living").getAsBoolean());
        // The class's record in the recording store.
        await(() -> VODResServiceManager.getCourseUploadInfos() != null && !VODResServiceManager.getCourseUploadInfos().isEmpty());
        assertEquals("5001", VODResServiceManager.getCourseUploadInfos().get(0).getCourseId());
        // Camera frames and audio reach the receiver as FLV tags.
        await(() -> course().get("flvTags").getAsInt() > 10);
        // The send rate is non-zero only once frames are going out.
        await(() -> live.getSendFrameRate() > 0);

        live.stopLive();
        await(() -> heard.contains("stopped"));
        // stopLive closes the stream before reporting the stop.
        assertTrue(heard.indexOf("close") < heard.indexOf("stopped"));
        assertFalse(course().get("living").getAsBoolean());
        // The class was recorded beside its record: an MP4 in the live's folder.
        java.io.File[] recorded = VODConfig.getLiveVODResFold("5001", course().get("liveId").getAsString()).listFiles();
        // Exactly one non-empty MP4 is expected for one start/stop cycle.
        assertEquals(1, recorded.length);
        assertTrue(recorded[0].getName().endsWith(".mp4") && recorded[0].length() > 0);
    }

    @Test
    public void aSecondStartWhileLivingIsRefused() throws Exception {
        live.startLive();
        await(() -> heard.contains("open"));
        String liveId = course().get("liveId").getAsString();
        // The same teacher on a second device starts the course again.
        final List<String> second = new CopyOnWriteArrayList<>();
        // A second presenter on its own view, with no stream listener, playing the second device.
        LivePresenterImpl other = new LivePresenterImpl(app, new AspectTextureView(app));
        other.setLiveListener(new ILive.LiveListener() {
            public void onStartLiveSuccess() { second.add("started"); }
            public void onStartLiveFail(String error) { second.add("startFail"); }
            public void onStopLiveSuccess() { }
            public void onStopLiveFail(String error) { }
            public void onKickZhubo() { }
        });
        // Refused because course 5001 is already living; the server's liveId must stay the first
        // start's id.
        other.startLive();
        await(() -> !second.isEmpty());
        assertEquals(java.util.Arrays.asList("startFail"), second);
        assertEquals(liveId, course().get("liveId").getAsString());
        // tearDown only destroys `live`, so this presenter is released here.
        other.onDestroy();
    }

    @Test
    public void muteCameraZoomAndOrientationChangeWhatTheGettersAnswer() {
        // Each setter is read back at once, without waiting, so these getters answer from the
        // presenter's own state.
        assertFalse(live.isMute());
        live.setIsMute(true);
        assertTrue(live.isMute());
        live.closeCamera();
        assertTrue(live.isCloseCamera());
        live.openCamera();
        assertFalse(live.isCloseCamera());
        // Reopening the camera restarts the frame thread.
        assertTrue(cameraFrames());
        live.setZoomByPercent(0.5f);
        assertEquals(0.5f, live.getZoomPercent(), 0.001f);
        live.setOrientation(2);
        assertEquals(2, live.getOrientation());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRefusedPushEndsInOpenFail() throws Exception {
        // The push is authorized to a server that hangs up on every publish; while the class is
        // recorded the publisher does not retry, and the fallback chain has no other line.
        java.net.ServerSocket refusing = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        java.util.concurrent.atomic.AtomicInteger attempts = new java.util.concurrent.atomic.AtomicInteger();
        // Accepts and closes every connection, counting them; it ends when the socket is closed
        // and accept throws.
        Thread hangUp = new Thread(() -> {
            while (true) {
                try (java.net.Socket ignored = refusing.accept()) {
                    attempts.incrementAndGet();
                } catch (java.io.IOException e) {
                    return;
                }
            }
        });
        hangUp.start();
        // Every authorization now answers with an RTMP url on the refusing port.
        server.route("/cloudlive/live/auth", request -> PlatformServer.reply(0, "", com.google.gson.JsonParser.parseString(
                "{url:'rtmp://127.0.0.1:" + refusing.getLocalPort() + "/live/x',query:''}")));
        live.startLive();
        await(() -> heard.contains("openFail"));
        refusing.close();
        // No reconnecting events at all: with recording on the publisher gives up after the first
        // refusal.
        assertEquals(java.util.Arrays.asList("started", "openFail"), heard);
        // One connection proves no retry reached the socket.
        assertEquals(1, attempts.get());
        // Stream state 0 after the failure.
        assertEquals(0, live.getStreamState());
    }

    @Test
    public void liveRequestsAnsweredWithAnHttpErrorFail() throws Exception {
        // Points the API base at a path the server does not serve, so both requests get an HTTP
        // error answer.
        System.setProperty("zalrerex.api.url", server.httpUrl() + "/gone/");
        new LiveStreamAuthModel().liveStreamAuth("rtmp://127.0.0.1/live/x", new LiveStreamAuthModel.Callback() {
            public void onSuccess(String url) {
                heard.add("auth " + url);
            }

            public void onFailure(int code, String msg) {
                heard.add("auth " + code);
            }
        });
        new LiveInitModel().init("{}", new LiveInitModel.OnLiveInitCallback() {
            public void onInitSuccess(LiveInitInfo info) {
                heard.add("init");
            }

            public void onInitFail(int code, String msg) {
                heard.add("init " + code);
            }
        });
        await(() -> heard.size() == 2);
        // The two callbacks may arrive in either order; the sorted set compares them regardless,
        // auth failing with -10002 and init with 10006.
        assertEquals("[auth -10002, init 10006]", new java.util.TreeSet<>(heard).toString());
    }

    @Test
    public void aLiveWithoutLinesAndAQuicKeyWithoutSecretFailPlainly() {
        // LiveData with no lines yields an empty push url.
        assertEquals("", new MediaConfig(new com.zalrerex.cloudlivepublish.model.gson.LiveGson.LiveData()).getRtmpPushUrl());
        // A key with no secret fails before init returns, so the list is checked without waiting.
        QuicManager.init(app, "key-only", new QuicManager.QuicCallback() {
            public void failed(int code, String message) {
                heard.add("quic failed");
            }

            public void success() {
                heard.add("quic ok");
            }
        });
        assertEquals("[quic failed]", heard.toString());
    }

    @Test
    public void aPublisherAllowedNoReconnectGivesUpAtTheFirstRefusal() throws Exception {
        // The presenter is released first so the standalone publisher can take the camera and the
        // preview view.
        live.onDestroy();
        live = null;
        java.net.ServerSocket refusing = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        java.util.concurrent.atomic.AtomicInteger attempts = new java.util.concurrent.atomic.AtomicInteger();
        new Thread(() -> {
            while (true) {
                try (java.net.Socket ignored = refusing.accept()) {
                    attempts.incrementAndGet();
                } catch (java.io.IOException e) {
                    return;
                }
            }
        }).start();
        // Not recording, so the publisher may retry as often as it is allowed.
        PublishConfig.isMediaMuxer = false;
        LivePublisher publisher = new LivePublisher(app);
        publisher.setPreviewView(view);
        publisher.setStreamListener(streamListener);
        // Zero allowed reconnects: a refused connect must end in openFail without any reconnecting
        // event.
        publisher.resetMaxReconnectCount(0);
        assertTrue(publisher.prepare());
        // No authorization step here; the address goes straight to the publisher.
        publisher.setRtmpAddr("rtmp://127.0.0.1:" + refusing.getLocalPort() + "/live/x");
        publisher.startPublish();
        try {
            await(() -> heard.contains("openFail"));
        } finally {
            PublishConfig.isMediaMuxer = true;
            // Released here because tearDown only knows `live`, which is null.
            publisher.release();
            refusing.close();
        }
        assertEquals(java.util.Arrays.asList("openFail"), heard);
        // Exactly one connection reached the refusing socket.
        assertEquals(1, attempts.get());
    }

    @Test
    public void aMuxerStoppedRightAfterItsStartEnds() throws Exception {
        // Starts the muxer thread for a file in the app's cache directory.
        MediaMuxerThread.startMuxer(new java.io.File(app.getCacheDir(), "muxed.mp4").getPath());
        MediaMuxerThread muxer = MediaMuxerThread.getInstance();
        // Stopped before it received any sample; the thread must still end.
        MediaMuxerThread.stopMuxer();
        // Waits up to 5 s for the thread to end.
        muxer.join(5000);
        assertFalse(muxer.isAlive());
    }

    @Test
    public void startAndStopAreRefusedOutOfOrder() throws Exception {
        // Stopping a live that never started reports stopFail.
        live.stopLive();
        // With no stream setting the next start cannot proceed and reports startFail.
        com.zalrerex.cloudlivepublish.model.DataRepository.setStreamSetting(null);
        live.startLive();
        await(() -> heard.size() == 2);
        assertEquals(java.util.Arrays.asList("stopFail", "startFail"), heard);
        // Neither call reached the server far enough to write a living flag on the course.
        assertFalse(course().has("living"));
    }

    @Test
    public void swapCameraOpensTheOtherCamera() {
        live.swapCamera();
        // Camera 1 is the one not opened by prepare.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(cameraFrames());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shutdownReleasesTheCamera() throws Exception {
        live.onDestroy();
        live = null;
        // Destroying the presenter ends the camera's frame thread.
        await(() -> !cameraFrames());
    }

    @Test
    @Config(shadows = {CameraDevice.class, DordarelTunnel.class}, instrumentedPackages = "dordarel")
    public void theKcpSpeedLineCarriesTheLiveStreamThroughTheTunnel() throws Exception {
        live.startLive();
        await(() -> heard.contains("open"));
        // Index 1 of the speed lines is expected to be the type-1 line used for the tunnel.
        SpeedLine kcp = live.getSpeedLineList().get(1);
        assertEquals(1, kcp.type);
        final String[] result = {null};
        live.setSpeedLine(kcp, new Callback<String>() {
            public void onSuccess(String data) {
                result[0] = "switched";
            }

            public void onFail(int code, String message) {
                result[0] = message;
            }
        });
        await(() -> course().get("pushPath").getAsString().startsWith("/127.0.0.1:"));
        int tags = course().get("flvTags").getAsInt();
        // More than ten new tags after the switch show the stream keeps flowing over the tunnel.
        await(() -> course().get("flvTags").getAsInt() > tags + 10);
        // Read only after the tags grew, by which time the switch callback has run.
        assertEquals("switched", result[0]);

        live.stopLive();
        await(() -> heard.contains("stopped"));
        assertFalse(course().get("living").getAsBoolean());
    }

    @Test
    public void pauseWhileLiveKeepsTheLiveAndResumePushesAgain() throws Exception {
        live.startLive();
        await(() -> heard.contains("open"));
        // onPause(true) stops the camera but is expected to keep the live and its course record.
        live.onPause(true);
        await(() -> !cameraFrames());
        // Half a second of real time and a drained looper give any close or stop events the chance
        // to appear; none may.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("started", "open"), heard);
        assertTrue(course().get("living").getAsBoolean());
        live.onResume();
        // Resuming reopens the stream, the third event.
        await(() -> heard.size() == 3);
        assertEquals("open", heard.get(2));
    }

    @Test
    @Config(shadows = {CameraDevice.class, DordarelTunnel.class}, instrumentedPackages = "dordarel")
    public void aStopWhileTheTunnelStartsPushesNothing() throws Exception {
        live.startLive();
        await(() -> heard.contains("open"));
        SpeedLine kcp = live.getSpeedLineList().get(1);
        // A null callback is accepted; the test watches pushPath instead.
        live.setSpeedLine(kcp, null);
        await(() -> course().get("pushPath").getAsString().startsWith("/127.0.0.1:"));
        live.setSpeedLine(live.getSpeedLineList().get(0), null);
        await(() -> !course().get("pushPath").getAsString().startsWith("/127.0.0.1:"));
        // The line's authorization is kept, so the tunnel starts at once and the push 1 s later.
        live.setSpeedLine(kcp, null);
        live.closeLiveStream();
        // The sample is taken only after in-flight tags have had time to land.
        Thread.sleep(500);
        int tags = course().get("flvTags").getAsInt();
        // Three seconds of looper time, well past the 1 s delay, then real time for any push to
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(1500);
        // Unchanged tag count: the delayed push never started.
        assertEquals(tags, course().get("flvTags").getAsInt());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
        live.onPause(true);
        // Pausing releases the camera; resuming opens it again.
        await(() -> !cameraFrames());
        live.onResume();
        await(this::cameraFrames);
    }

    @Test
    public void aPushThatFailedOfflineRestartsWhenTheNetworkReturns() throws Exception {
        // The push goes through a relay that hangs up on its first publish and relays the later
        // ones to the platform's receiver.
        java.net.ServerSocket relay = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        final int[] ingestPort = {0};
        PlatformServer.Route auth = server.routeOf("/cloudlive/live/auth");
        // Wraps the server's own authorization: records the real ingest port, then rewrites the
        // url's port to the relay's.
        server.route("/cloudlive/live/auth", request -> {
            JsonObject reply = (JsonObject) auth.handle(request);
            java.net.URI url = new java.net.URI(reply.getAsJsonObject("data").get("url").getAsString());
            ingestPort[0] = url.getPort();
            reply.getAsJsonObject("data").addProperty("url", url.toString().replace(":" + url.getPort() + "/", ":" + relay.getLocalPort() + "/"));
            return reply;
        });
        Thread relaying = new Thread(() -> {
            try {
                // The first connection is closed unanswered, which makes the first publish fail.
                relay.accept().close();
                while (true) {
                    java.net.Socket in = relay.accept();
                    // Each later connection is joined to the real receiver, bytes copied both
                    // ways.
                    java.net.Socket out = new java.net.Socket("127.0.0.1", ingestPort[0]);
                    pipe(in, out);
                    pipe(out, in);
                }
            } catch (java.io.IOException e) {
                // the relay closed
            }
        });
        relaying.start();
        // Offline first, so the failed push is left waiting for the network to return.
        setNetwork(false);
        live.startLive();
        await(() -> heard.contains("openFail"));
        // Coming back online is expected to restart the push and report reconnected.
        setNetwork(true);
        await(() -> heard.contains("reconnected"));
        int tags = course().get("flvTags").getAsInt();
        // Tags arriving through the relay prove the restarted push carries media.
        await(() -> course().get("flvTags").getAsInt() > tags + 10);
        relay.close();
    }

    private void setNetwork(boolean connected) {
        // Sets the shadowed active network to connected or disconnected Wi-Fi and broadcasts the
        // change.
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast's receivers run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Copies bytes from one socket to the other until end of stream (read returns -1) or an
     * IOException when either side closes.
     */
    private static void pipe(java.net.Socket from, java.net.Socket to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n = from.getInputStream().read(buffer); n >= 0; n = from.getInputStream().read(buffer)) {
                    to.getOutputStream().write(buffer, 0, n);
                }
            } catch (java.io.IOException e) {
                // one side closed
            }
        });
        // Daemon so a pipe still blocked in read never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    /** Whether the stand-in camera is delivering preview frames. */
    private boolean cameraFrames() {
        // The frames come from a thread named "CameraDevice"; it counts only while alive.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CameraDevice") && t.isAlive());
    }
}
