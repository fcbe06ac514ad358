/*
 * Runs the teacher module's account, course and settings flows against a new PlatformServer for
 * each test. RxJava's io scheduler and Android's main-thread scheduler are swapped for the
 * trampoline, so most requests answer before the calling method returns. Every callback records
 * its outcome as a string in the shared events list, and tests assert on the order of those
 * strings. reply wraps a UZModuleContext to capture the JSON that a MouleUtil call hands back.
 * Tests that reset the Rx plugins go back to real threads and must drive the main looper by hand
 * through Robolectric's shadow.
 */
package com.zalrerex.cloudlivepublish;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanvato.zalrerex.Utils.MouleUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zalrerex.cloudlivepublish.cache.CacheManager;
import com.zalrerex.cloudlivepublish.configs.VODConfig;
import com.zalrerex.cloudlivepublish.interfaces.ICourse;
import com.zalrerex.cloudlivepublish.interfaces.ILogin;
import com.zalrerex.cloudlivepublish.model.DataRepository;
import com.zalrerex.cloudlivepublish.model.bean.CourseBean;
import com.zalrerex.cloudlivepublish.model.bean.UserBean;
import com.zalrerex.cloudlivepublish.presenter.CoursePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.CreateCoursePresenterImpl;
import com.zalrerex.cloudlivepublish.presenter.SettingManager;
import com.zalrerex.cloudlivepublish.presenter.UserManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher module's account, course and settings jobs, through the classes it calls, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and stopped in tearDown, so no test sees server state changed by another
     * test.
     */
    private PlatformServer server;
    /** The callbacks' outcomes, in order: "ok", "fail <code> <msg>", course ids, ... */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        // Requests then answer before the call returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Without this handler, results posted to the Android main scheduler would wait until the
        // looper is idled, and the helpers that read results right after a call would see nothing.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // The SDK is initialised last, after the server is up and both scheduler handlers are set,
        // so any Rx work init starts already runs on the trampoline.
        CloudLiveSdkIniter.init(app);
    }

    @After
    public void tearDown() {
        // Restores the real schedulers so this test's trampoline handlers do not leak into the
        // next test; the server is stopped only after that.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    /**
     * Appends "ok" or "fail <code> <msg>" to events; the UserBean given on success is not kept, so
     * tests read the user back through UserManager or DataRepository.
     */
    private ILogin.LoginCallback loginCallback() {
        return new ILogin.LoginCallback() {
            @Override
            public void onLoginFail(int code, String msg) {
                events.add("fail " + code + " " + msg);
            }

            @Override
            public void onLoginSuccess(UserBean user) {
                events.add("ok");
            }
        };
    }

    /** Logs in the seed's teacher; events then start empty. */
    private void login() {
        UserManager.getInstance().login(app, "1001", "teach123", loginCallback());
        // With the trampoline schedulers the login callback has already run when login returns, so
        // clearing here removes only this login's "ok" and the test's own outcomes start at index
        // 0.
        events.clear();
    }

    /** The reply a jsmethod-shaped call gives through MouleUtil. */
    private static JSONObject reply(Consumer<UZModuleContext> call) {
        // A one-element array lets the lambda store the reply; it stays null if the call never
        // invokes the context's callback.
        JSONObject[] reply = new JSONObject[1];
        // Only ret is kept; the success, err and delete values handed to the callback are ignored.
        call.accept(new UZModuleContext(null, (success, ret, err, delete) -> reply[0] = ret));
        return reply[0];
    }

    /**
     * Returns whatever onLoadCoursesSuccess delivered before loadCourses returned, which depends
     * on the trampoline schedulers; when there are no courses, "none" goes to events and the
     * returned list is empty.
     */
    private List<CourseBean> loadCourses(ICourse.CoursePresenter presenter) {
        List<CourseBean> loaded = new ArrayList<>();
        presenter.loadCourses(new ICourse.LoadCoursesCallback() {
            @Override
            public void onLoadCoursesSuccess(List<CourseBean> courses) {
                loaded.addAll(courses);
            }

            @Override
            public void onNoCourseData() {
                events.add("none");
            }
        });
        return loaded;
    }

    /**
     * Records "allowed <courseId>" or "fail <code> <msg>", in the same form the login callback
     * uses.
     */
    private ICourse.CheckAllowToLiveCallback allowCallback() {
        return new ICourse.CheckAllowToLiveCallback() {
            @Override
            public void onAllowedToLive(CourseBean course) {
                events.add("allowed " + course.courseId);
            }

            @Override
            public void onNotAllowedToLive(int code, String msg) {
                events.add("fail " + code + " " + msg);
            }
        };
    }

    @Test
    public void testAnswersStatusAndInitKeepsTheUserAcrossARestart() {
        // succes called with only a context replies with status true.
        assertTrue(reply(MouleUtil::succes).optBoolean("status"));

        login();
        // A second init after login plays the part of an app restart: the logged-in user must
        // still be readable from DataRepository.
        CloudLiveSdkIniter.init(app);
        assertEquals("1001", DataRepository.getUser().xid);
    }

    /** A cache of that name whose folder already holds a file of that length (sparse). */
    private CacheManager cacheHolding(String name, long length) throws Exception {
        File folder = new File(app.getCacheDir(), name);
        folder.mkdirs();
        // setLength on a new file makes it sparse, so a length in gigabytes takes almost no real
        // disk space.
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new File(folder, "old"), "rw")) {
            file.setLength(length);
        }
        CacheManager cache = CacheManager.create(app, name);
        // Waits half a second after create and before the first use, so that any work create
        // started on other threads has time to finish.
        Thread.sleep(500);
        return cache;
    }

    /** Puts on another thread; false when the put has not returned within 5 s. */
    private static boolean put(CacheManager cache, String key, java.io.Serializable value) throws InterruptedException {
        // A daemon thread does not keep the JVM alive if a put never returns; join waits at most
        // 5000 ms, and isAlive then shows whether the put finished.
        Thread put = new Thread(() -> cache.put(key, value));
        put.setDaemon(true);
        put.start();
        put.join(5000);
        return !put.isAlive();
    }

    @Test
    public void theCacheStaysWithinItsFiftyMegabytes() throws Exception {
        // 3 GB already in the folder: the next put evicts it.
        CacheManager over = cacheHolding("over", 3L << 30);
        assertTrue(put(over, "a", "small"));
        assertFalse(new File(app.getCacheDir(), "over/old").exists());

        // 40 MB, 5 MB put and removed, then 6 MB: it all fits.
        CacheManager kept = cacheHolding("kept", 40 << 20);
        assertTrue(put(kept, "a", new byte[5 << 20]));
        assertTrue(kept.remove("a"));
        assertTrue(put(kept, "b", new byte[6 << 20]));
        assertTrue(new File(app.getCacheDir(), "kept/old").exists());

        // A value larger than the whole cache.
        assertTrue(put(CacheManager.create(app, "empty"), "huge", new byte[51 << 20]));
    }

    @Test
    public void wrongPasswordFailsWithTheServersCodeAndTheRightOneLogsIn() throws Exception {
        UserManager.getInstance().login(app, "1001", "wrong", loginCallback());
        // No login() ran first, so this failure is the first event and the session must stay
        // logged out.
        assertEquals("fail 10010 wrong user id or password", events.get(0));
        assertFalse(UserManager.getInstance().isLogin(app));

        UserManager.getInstance().login(app, "1001", "teach123", loginCallback());
        assertEquals("ok", events.get(1));
        assertTrue(UserManager.getInstance().isLogin(app));
        assertEquals("Teacher Li", UserManager.getInstance().getUserInfo().nickname);
        // The user is turned into a Gson string nested under userFolder, so the reply carries JSON
        // inside a string and must be parsed a second time to read xid.
        HashMap<String, Object> folder = new HashMap<>();
        folder.put("userFolder", new Gson().toJson(UserManager.getInstance().getUserInfo()));
        JSONObject ret = reply(ctx -> MouleUtil.succes(ctx, folder, false));
        assertEquals("1001", new JSONObject(ret.getString("userFolder")).getString("xid"));
    }

    @Test
    public void loginByTokenLogsInTheTokensUser() {
        UserManager.getInstance().login(app, "t-1001-seed", loginCallback());
        assertEquals("ok", events.get(0));
        assertEquals("1001", UserManager.getInstance().getUserInfo().xid);
    }

    @Test
    public void cancelLoginDropsTheAnswer() throws Exception {
        // With the real schedulers back, the request runs on another thread and its answer is
        // posted to the main looper; cancelLogin is called before the looper is ever idled.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        UserManager.getInstance().login(app, "1001", "teach123", loginCallback());
        UserManager.getInstance().cancelLogin();
        // The sleep lets the request thread finish, and idling then delivers anything it posted;
        // events stays empty only if the cancelled answer was dropped.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        assertFalse(UserManager.getInstance().isLogin(app));
    }

    @Test
    public void cancelLoginDropsTheLatestAnswerAfterAnEarlierOneCame() throws Exception {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        // The latch holds the right-password request inside the server for up to 5 s, so
        // cancelLogin can arrive while that request is still open.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Keeps the existing login route so the wrapper below can pass every request on to it
        // after any wait.
        PlatformServer.Route login = server.routeOf("/cloudlive/login");
        server.route("/cloudlive/login", request -> {
            // Only the request whose sendToken parameter is teach123 waits; the wrong-password
            // request is answered at once.
            if ("teach123".equals(request.param("sendToken"))) {
                hold.await(5, java.util.concurrent.TimeUnit.SECONDS);
            }
            return login.handle(request);
        });
        UserManager.getInstance().login(app, "1001", "wrong", loginCallback());
        UserManager.getInstance().login(app, "1001", "teach123", loginCallback());
        // Polls up to 100 × 20 ms, about 2 s, idling the looper each time, until the first answer
        // arrives.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cancels while the second request is still held, then releases it; its late answer must
        // not reach the callback.
        UserManager.getInstance().cancelLogin();
        hold.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("fail 10010 wrong user id or password"), events);
        assertFalse(UserManager.getInstance().isLogin(app));
    }

    @Test
    public void destoryKeepsTheUserAndLogoutEndsTheSession() {
        login();
        // The token is read before logout, so the server can be checked afterwards for its
        // removal.
        String token = UserManager.getInstance().getUserInfo().authtoken;
        UserManager.getInstance().destroy();
        assertTrue(UserManager.getInstance().isLogin(app));

        UserManager.getInstance().logout(app);
        assertFalse(UserManager.getInstance().isLogin(app));
        // The server's state no longer returns this token once logout has ended the session.
        assertNull(server.state.token(token));
    }

    @Test
    public void twoCreatedCoursesAreListed() {
        login();
        ICourse.CreateCourseCallback created = new ICourse.CreateCourseCallback() {
            @Override
            public void onCreateSuccess() {
                events.add("ok");
            }

            @Override
            public void onCreateFail(int code, String msg) {
                events.add("fail " + code + " " + msg);
            }
        };
        // createCourse, then createCurriculum, as the module calls them.
        new CreateCoursePresenterImpl().createCourse("Geometry", "2026-12-21 09:00:00", "2026-12-21 10:00:00", 0, 1, created);
        new CreateCoursePresenterImpl().createCourse("Physics", "2026-12-22 09:00:00", "2026-12-22 10:00:00", 3, created);
        assertEquals("[ok, ok]", events.toString());

        List<String> names = new ArrayList<>();
        for (CourseBean course : loadCourses(new CoursePresenterImpl())) {
            names.add(course.courseName);
        }
        assertEquals("[Algebra I, Geometry, Physics]", names.toString());
    }

    @Test
    public void checkAllowedToLiveEntersAStoredCourseAndRefusesAnUnknownOne() {
        login();
        ICourse.CoursePresenter presenter = new CoursePresenterImpl();
        // The first listed course is the seeded one with id 5001.
        CourseBean algebra = loadCourses(presenter).get(0);
        presenter.checkAllowedToLive(algebra, allowCallback());
        assertEquals("allowed 5001", events.get(0));
        UserBean user = DataRepository.getUser();
        // Entering the course binds the user's access token to room 5001 on the server.
        assertEquals("5001", server.state.roomOfToken(user.accessToken));
        assertTrue(user.websocket.contains(server.socketUrl()));
        assertEquals(2, DataRepository.getStreamSetting().bitrateConfigList.size());

        CourseBean unknown = new CourseBean();
        unknown.courseId = "9999";
        presenter.checkAllowedToLive(unknown, allowCallback());
        assertEquals("fail 10013 no such course", events.get(1));
    }

    @Test
    public void heartbeatReachesTheServerForTheLiveCourse() throws Exception {
        login();
        ICourse.CoursePresenter presenter = new CoursePresenterImpl();
        presenter.checkAllowedToLive(loadCourses(presenter).get(0), allowCallback());
        // Moves the looper clock 60 s ahead so any timed heartbeat is posted; the loop below then
        // waits up to 2 s of real time for the request to land on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        for (int i = 0; i < 100 && !server.state.find("courses", "courseId", "5001").has("heartbeatAt"); i++) {
            Thread.sleep(20);
        }
        assertTrue(server.state.find("courses", "courseId", "5001").has("heartbeatAt"));
    }

    @Test
    public void settingsAreReadBackAfterANewIsLoginAndTheCacheClears() throws Exception {
        login();
        SettingManager.setIsOpenSkinBlurFunction(app, true);
        SettingManager.setIsOpenDrawFunction(app, false);
        SettingManager.setIsOpenUploadAutoFunction(app, false);
        // isLogin runs between writing and reading the settings, so the three values must survive
        // it to be read back through the static getters.
        UserManager.getInstance().isLogin(app);
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("beauty", SettingManager.isOpenSkinBlurFunction());
        settings.put("graffiti", SettingManager.isOpenDrawFunction());
        settings.put("autoUpload", SettingManager.isOpenUploadAutoFunction());
        JSONObject ret = reply(ctx -> MouleUtil.succes(ctx, settings, false));
        assertTrue(ret.getBoolean("beauty"));
        assertFalse(ret.getBoolean("graffiti"));
        assertFalse(ret.getBoolean("autoUpload"));

        // The size string from before any file is written, used later as the baseline.
        String empty = SettingManager.getCacheSize();
        File page = new File(VODConfig.getUserCachePath(), "doc/1.jpg");
        page.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write(new byte[5000]);
        }
        assertNotEquals(empty, SettingManager.getCacheSize());
        SettingManager.clearCache();
        // After clearCache the reported size must equal the baseline again.
        assertEquals(empty, SettingManager.getCacheSize());
    }
}
