/*
 * Tests the recording and upload side of the live-publish SDK through VODResServiceManager, each
 * test against its own PlatformServer. setUp starts and configures the server, makes Rx io and
 * main-thread work run on the calling thread, initialises the SDK, logs teacher 1001 in and binds
 * VODResService. record() writes a random recording into a course's live folder and builds its
 * upload record. It also registers a status listener, so `heard` keeps the course's status
 * history. Tests then upload, pause, re-upload or delete a course and check that history, the
 * record's sizes and states, and the server's `vods` entries and files. tearDown destroys the
 * service, resets the Rx hooks and stops the server, in that order.
 */
package com.zalrerex.cloudlivepublish;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.interfaces.ILogin;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.CourseUploadInfo;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.model.bean.VODResInfo;
import com.zalrerex.cloudlivepublish.presenter.UserManager;
import com.zalrerex.cloudlivepublish.presenter.VODResManager;
import com.zalrerex.cloudlivepublish.vod.UploadResponse;
import com.zalrerex.cloudlivepublish.vod.UploadTaskImpl;
import com.zalrerex.cloudlivepublish.vod.VODResService;
import com.zalrerex.cloudlivepublish.vod.VODResServiceManager;
import com.zalrerex.common.utils.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Class recording records and their upload through VODResServiceManager, after the teacher logged
 * in, against the platform stand-in's FTP server and OSS endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherVodTest {
    /**
     * Robolectric's application, shared by the SDK init, the login, the service intents and the
     * shadow used for binding.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    /**
     * Replaced each time bind() runs, so a test that rebinds ends with the newest controller, and
     * tearDown destroys only that one.
     */
    private ServiceController<VODResService> service;
    /** What the status listener saw at each call, {status, finishSize}, in order. */
    private final List<long[]> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        // Work scheduled on Schedulers.io() or the Android main scheduler now runs on the
        // subscribing thread instead of being handed to another.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        CloudLiveSdkIniter.init(app);
        // The callbacks are left empty and the result is not checked here;
        // uploadTheServerRefusesFails later reads the token from DataRepository.getUser().
        UserManager.getInstance().login(app, "1001", "teach123", new ILogin.LoginCallback() {
            public void onLoginFail(int code, String msg) {
            }

            public void onLoginSuccess(UserBean user) {
            }
        });
        // Binding comes after login and SDK init, so the service starts with a logged-in user.
        bind();
    }

    @After
    public void tearDown() {
        // The service goes first, before the Rx hooks are reset and the server stops, so nothing
        // it still runs talks to a server that is gone.
        service.destroy();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    /** The system's part of a bind: it creates the service and hands its binder to the connection. */
    private void bind() {
        // Creates the service and calls onBind directly. ShadowApplication is then given that
        // binder for the component, so bindService hands it to the connection.
        service = Robolectric.buildService(VODResService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, VODResService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VODResService.class), binder);
        final boolean[] connected = {false};
        // bindService must return true, and onServiceConnected arrives through the main looper,
        // which is why await idles it.
        assertTrue(VODResServiceManager.bindService(app, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                connected[0] = true;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }));
        await(() -> connected[0], 5);
    }

    /** A course record with one live whose folder holds a recording of that many random bytes. */
    private CourseUploadInfo record(String courseId, String liveId, int bytes) throws Exception {
        // The recording is named video.mp4 and sits in the live's folder from VODConfig. The
        // record built from it later points at a zip, not at this file.
        File recording = new File(VODConfig.getLiveVODResFoldPath(courseId, liveId), "video.mp4");
        recording.getParentFile().mkdirs();
        byte[] data = new byte[bytes];
        // Seeding Random with the size makes the content repeatable for a given size, so two runs
        // of the same test upload the same bytes.
        new Random(bytes).nextBytes(data);
        Files.write(recording.toPath(), data);
        CourseBean course = new CourseBean();
        course.courseId = courseId;
        course.courseName = "Algebra I";
        course.detailEndTime = "2026-12-20 10:00:00";
        // A one-element array lets the anonymous callback hand the record back to this method.
        final CourseUploadInfo[] built = {null};
        VODResServiceManager.buildVODResRecord(liveId, course, null, new VODResManager.Callback() {
            public void onSuccess(CourseUploadInfo uploadInfo) {
                built[0] = uploadInfo;
            }

            public void onError(String error) {
            }
        });
        // Fails the test if no record is built within 5 seconds; onError only ends the wait by
        // timing out.
        await(() -> built[0] != null, 5);
        // Registered after the build, so `heard` starts with the first status change that follows
        // it. Each entry keeps the status and finish size seen at that moment.
        VODResServiceManager.setOnCourseUploadStatusChangeListener(courseId,
                info -> heard.add(new long[]{info.getStatus(), info.getFinishSize()}));
        return built[0];
    }

    /**
     * A linear search over the manager's current list. It returns null when no record has the id,
     * which the delete test relies on.
     */
    private static CourseUploadInfo listed(String courseId) {
        for (CourseUploadInfo info : VODResServiceManager.getCourseUploadInfos()) {
            if (info.getCourseId().equals(courseId)) {
                return info;
            }
        }
        return null;
    }

    /** The platform's stored recording of the live, or null. */
    private JsonObject stored(String liveId) {
        // Holds the server state's lock while walking `vods`. The server cannot change that array
        // mid-loop as long as it writes under the same lock.
        synchronized (server.state) {
            for (JsonElement vod : server.state.array("vods")) {
                if (vod.getAsJsonObject().get("id").getAsString().equals(liveId)) {
                    return vod.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Returns -1 before any call is heard, so no status check can match an empty history.
     */
    private long lastStatus() {
        return heard.isEmpty() ? -1 : heard.get(heard.size() - 1)[0];
    }

    /** Runs the main looper until the condition holds, at most that many seconds. */
    private static void await(BooleanSupplier condition, int seconds) {
        // Each round idles the main looper, rechecks, then sleeps 20 ms, for at most seconds × 50
        // rounds. For example, 5 seconds gives 250 rounds, about 5 s of sleeping plus the idling
        // time.
        for (int i = 0; i < seconds * 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checks the condition once more after the loop, so a timeout fails the test here instead
        // of later.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void builtRecordIsListedAndKeptInTheStore() throws Exception {
        record("5101", "L1", 1000);
        CourseUploadInfo info = listed("5101");
        // A freshly built record reports status 1 and carries the course name as its title.
        assertEquals(1, info.getStatus());
        assertEquals("Algebra I", info.getTitle());
        VODResInfo live = info.getLiveInfoList().get(0);
        assertEquals("L1", live.getLiveId());
        // The live's file path is the zip named after the live and the suffix _1, inside
        // course/live folders.
        assertTrue(live.getFilePath().endsWith("5101/L1/L1_1.zip"));
        // A new service reads the records from the SQLite store.
        service.destroy();
        // The rebind creates a new VODResService instance, so the following assertion can only
        // pass if the record was read back rather than kept in the old object.
        bind();
        assertEquals("L1", listed("5101").getLiveInfoList().get(0).getLiveId());
    }

    @Test
    public void ftpUploadRisesToFinishedAndTheServerHoldsTheFile() throws Exception {
        // 640 × 1024 = 655,360 random bytes, enough for the upload to report progress more than
        // once.
        CourseUploadInfo info = record("5102", "L2", 640 * 1024);
        VODResServiceManager.upload("5102");
        await(() -> lastStatus() == 9, 20);
        String zip = info.getLiveInfoList().get(0).getFilePath();
        // The total is the zip's length, not the recording's. The record's total and finish sizes
        // must both equal it once status 9 is reached.
        long total = new File(zip).length();
        assertEquals(total, info.getTotalSize());
        assertEquals(total, info.getFinishSize());
        long last = 0;
        int between = 0;
        // Among the status-7 calls, the finish size must never decrease. At least one call must
        // fall strictly between 0 and the total, so progress comes in steps rather than a single
        // jump.
        for (long[] call : heard) {
            if (call[0] == 7) {
                assertTrue(call[1] >= last);
                last = call[1];
                between += call[1] > 0 && call[1] < total ? 1 : 0;
            }
        }
        assertTrue(between > 0);
        // The server's entry may appear after the client's last status, so this waits again before
        // comparing bytes and MD5.
        await(() -> stored("L2") != null, 5);
        assertArrayEquals(bytes(zip), bytes(stored("L2").get("path").getAsString()));
        assertEquals(MD5Utils.getMd5ByFile(zip), stored("L2").get("md5").getAsString());
    }

    @Test
    public void pauseStopsTheUploadAndResumeFinishesIt() throws Exception {
        CourseUploadInfo info = record("5103", "L3", 640 * 1024);
        VODResServiceManager.upload("5103");
        // Waits until status 7 has been reported with some bytes already sent, so the pause
        // interrupts an upload in progress.
        await(() -> lastStatus() == 7 && heard.get(heard.size() - 1)[1] > 0, 20);
        VODResServiceManager.pause("5103");
        await(() -> lastStatus() == 5 && !VODResServiceManager.isUploading("5103"), 5);
        // The server's partial copy is expected under the upload root from its vodUpload config,
        // at tfcloudlive/ plus the zip name.
        File partial = new File(server.state.data.getAsJsonObject("vodUpload").get("root").getAsString(), "tfcloudlive/L3_1.zip");
        // What was on its way still arrives; then the server's copy stays short.
        long kept;
        // Reads the length every 500 ms until two readings agree. The copy's size is then compared
        // only once it stops growing.
        do {
            kept = partial.length();
            Thread.sleep(500);
        } while (kept != partial.length());
        String zip = info.getLiveInfoList().get(0).getFilePath();
        // The stable copy must be shorter than the zip, and the server must hold no vods entry for
        // the live.
        assertTrue(kept < new File(zip).length());
        assertNull(stored("L3"));

        // A second upload call resumes. Success is judged by the server's final copy matching the
        // zip byte for byte, not by its length alone.
        VODResServiceManager.upload("5103");
        await(() -> lastStatus() == 9, 20);
        await(() -> stored("L3") != null, 5);
        assertArrayEquals(bytes(zip), bytes(stored("L3").get("path").getAsString()));
    }

    @Test
    public void pausingAWaitingCourseStartsNoOther() throws Exception {
        // The running uploads wait for their upload server until the end.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Keeps the existing handler so the wrapper can delegate to it once released.
        PlatformServer.Route config = server.routeOf("/cloudlive/vod/upload");
        // Each request to the upload-config route blocks on the latch for up to 10 seconds, so
        // every upload that has started stays running until countDown.
        server.route("/cloudlive/vod/upload", request -> {
            hold.await(10, java.util.concurrent.TimeUnit.SECONDS);
            return config.handle(request);
        });
        for (int i = 1; i <= 5; i++) {
            // Five courses, 5111 to 5115, with lives M1 to M5, each with a 1000-byte recording.
            record("511" + i, "M" + i, 1000);
        }
        // A thread-safe list, since the test thread reads it while the listener may be called from
        // another thread.
        List<Long> fourth = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Collects only the statuses of course 5114.
        VODResServiceManager.setOnCourseUploadStatusChangeListener("5114", info -> fourth.add((long) info.getStatus()));
        for (int i = 1; i <= 5; i++) {
            VODResServiceManager.upload("511" + i);
        }
        // three run, 5114 and 5115 wait
        VODResServiceManager.pause("5115");
        // Gives the manager a second and a looper pass to react to the pause before the held
        // requests are released.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        // Course 5114 must have reported status 6 and nothing else. Pausing 5115 did not set it
        // running.
        assertEquals(java.util.Arrays.asList(6L), fourth);
    }

    @Test
    public void ossUploadAsTheConfigSays() throws Exception {
        // The store setting is changed before the upload starts, so the upload reads "oss" from
        // the server config.
        server.state.data.getAsJsonObject("vodUpload").addProperty("store", "oss");
        CourseUploadInfo info = record("5104", "L4", 600 * 1024);
        VODResServiceManager.upload("5104");
        await(() -> lastStatus() == 9, 20);
        await(() -> stored("L4") != null, 5);
        String zip = info.getLiveInfoList().get(0).getFilePath();
        // In this mode the server records the file under record/ with the zip's name. The bytes at
        // its stored path must still equal the zip.
        assertEquals("record/L4_1.zip", stored("L4").get("fileName").getAsString());
        assertArrayEquals(bytes(zip), bytes(stored("L4").get("path").getAsString()));
    }

    @Test
    public void reUploadSendsAFinishedCourseAgain() throws Exception {
        CourseUploadInfo info = record("5105", "L5", 4000);
        VODResServiceManager.upload("5105");
        await(() -> lastStatus() == 9, 10);
        // Clearing the history makes the next wait depend on the re-upload's own status 9, not the
        // first upload's.
        heard.clear();
        VODResServiceManager.reUpload("5105");
        await(() -> lastStatus() == 9, 10);
        assertEquals(9, info.getLiveInfoList().get(0).getState());
        // Each upload adds its own vods entry, so after the re-upload the server holds two.
        await(() -> server.state.array("vods").size() == 2, 5);
    }

    @Test
    public void deleteRemovesTheRecordAndItsFiles() throws Exception {
        record("5106", "L6", 1000);
        // The course folder exists once the record is built, so its absence afterwards shows the
        // delete removed it.
        assertTrue(new File(VODConfig.getCourseVODResFoldPath("5106")).isDirectory());
        VODResServiceManager.deleteCourseData("5106");
        assertNull(listed("5106"));
        assertFalse(new File(VODConfig.getCourseVODResFoldPath("5106")).exists());
        service.destroy();
        // After a rebind the course is still absent, so the delete also reached the persisted
        // records.
        bind();
        assertNull(listed("5106"));
    }

    @Test
    public void uploadTheServerRefusesFails() throws Exception {
        record("5107", "L7", 1000);
        // The server no longer accepts the logged-in user's token, so the upload's requests are
        // refused.
        server.state.revokeToken(DataRepository.getUser().authtoken);
        VODResServiceManager.upload("5107");
        await(() -> lastStatus() == 8, 10);
        // The live's own state becomes 8 as well as the course status, and the course is no longer
        // reported as uploading.
        assertEquals(8, listed("5107").getLiveInfoList().get(0).getState());
        assertFalse(VODResServiceManager.isUploading("5107"));
    }

    @Test
    public void ossUploadWithExpiredCredentialsFails() throws Exception {
        JsonObject config = server.state.data.getAsJsonObject("vodUpload");
        config.addProperty("store", "oss");
        // With stsSeconds at 0 and the store set to oss, the upload must end at status 8 rather
        // than keep uploading.
        config.addProperty("stsSeconds", 0);
        record("5108", "L8", 1000);
        VODResServiceManager.upload("5108");
        await(() -> lastStatus() == 8, 10);
        assertFalse(VODResServiceManager.isUploading("5108"));
    }

    @Test
    public void anInterruptAfterCompressionEndsTheTaskAsACancel() throws Exception {
        CourseUploadInfo info = record("5109", "L9", 1000);
        List<String> finished = new ArrayList<>();
        // Runs an UploadTaskImpl directly, outside the service. When a live reaches state 3, the
        // response interrupts the thread that reports it. The last argument collects the ids of
        // courses whose task ends.
        UploadTaskImpl task = new UploadTaskImpl(app, info, new UploadResponse(app, null) {
            public void onStatusChanged(CourseUploadInfo course, VODResInfo live) {
                if (live != null && live.getState() == 3) {
                    Thread.currentThread().interrupt();
                }
            }
        }, course -> finished.add(course.getCourseId()));
        Thread worker = new Thread(task);
        worker.start();
        // Waits up to 5 seconds. Exactly one end must be reported, for 5109, after the interrupt.
        worker.join(5000);
        assertEquals("[5109]", finished.toString());
    }

    @Test
    public void theCommandFileFollowsTheUserAndTheCourse() {
        // VODConfig.bid is static, so it is saved here and restored in finally; otherwise later
        // tests would see the changed value.
        int bid = VODConfig.bid;
        try {
            // Called once with the original bid first; its result is not used.
            VODConfig.getCmdFilePath("5110", "L10");
            VODConfig.bid = bid + 1;
            // After bid changes, the command file is commands_1.txt in the live's folder, for both
            // course 5110 and course 5111.
            assertEquals(VODConfig.getLiveVODResFoldPath("5110", "L10") + "/commands_1.txt", VODConfig.getCmdFilePath("5110", "L10"));
            assertEquals(VODConfig.getLiveVODResFoldPath("5111", "L10") + "/commands_1.txt", VODConfig.getCmdFilePath("5111", "L10"));
        } finally {
            VODConfig.bid = bid;
        }
    }

    @Test
    public void unbindAfterAGarbageCollectionReleasesTheBinding() {
        // Copies the connections bound so far, before the garbage collections.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        System.gc();
        System.gc();
        VODResServiceManager.unBindService(app);
        // The first connection unbound must be one of those bound before the collections were
        // requested.
        assertTrue(bound.contains(shadowOf(app).getUnboundServiceConnections().get(0)));
    }
}
