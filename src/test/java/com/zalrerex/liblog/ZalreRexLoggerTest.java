/*
 * Tests that ZalreRexLogger sends log lines to the server in batches, according to the log config
 * the server returns for the user. Each test starts a PlatformServer and applies its settings. The
 * Rx hooks make io and main-thread work run on the calling thread. A token is issued for a user
 * whose config differs (see the inline comments), lines are logged, and the server's `logBatches`
 * array is read back. Each batch is a JSON array of line objects with level, content and userID.
 * tearDown resets the hooks and stops the server.
 */
package com.zalrerex.liblog;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalrerex.liblog.logger.adapter.ServerLogAdapter;

import java.time.Duration;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZalreRexLoggerTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        // The log config then arrives before initServerLog returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    /** Logs in the user, as the platform would, and turns on server logging with its token. */
    private void initServerLog(String uid) {
        // The token is issued by the server's state for the uid, role "user" and course 5001, so
        // the server can look up that user's log config.
        ZalreRexLogger.initServerLog(server.state.issueToken(uid, "user", "5001"));
    }

    /** The batches the server got, waiting up to waitMs for the first. */
    private JsonArray batches(long waitMs) throws InterruptedException {
        // Polls every 20 ms until the first batch exists or waitMs has passed. For example, 500 ms
        // allows at most 25 polls. It returns the array either way, possibly empty.
        for (long t = 0; t < waitMs && server.state.array("logBatches").size() == 0; t += 20) {
            Thread.sleep(20);
        }
        return server.state.array("logBatches");
    }

    /**
     * Picks the line at index `line` of batch `batch`, each as stored by the server.
     */
    private static JsonObject line(JsonArray batches, int batch, int line) {
        return batches.get(batch).getAsJsonArray().get(line).getAsJsonObject();
    }

    @Test
    public void twoLinesArriveAsOneBatchWithTheirLevelAndContent() throws Exception {
        initServerLog("1001"); // queueSize 2, globalLogLevel 4
        ZalreRexLogger.i("code:%d,msg:%s", 7, "ok");
        ZalreRexLogger.e("push failed");

        // i() arrives as level 2 and e() as level 4. The format arguments are already applied, so
        // "code:%d,msg:%s" with 7 and "ok" becomes "code:7,msg:ok".
        JsonArray batches = batches(5000);
        assertEquals(1, batches.size());
        assertEquals(2, batches.get(0).getAsJsonArray().size());
        assertEquals(2, line(batches, 0, 0).get("level").getAsInt());
        assertEquals("code:7,msg:ok", line(batches, 0, 0).get("content").getAsString());
        assertEquals(4, line(batches, 0, 1).get("level").getAsInt());
        assertEquals("push failed", line(batches, 0, 1).get("content").getAsString());
        assertEquals("1001", line(batches, 0, 1).get("userID").getAsString());
    }

    @Test
    public void disabledConfigSendsNothing() throws Exception {
        initServerLog("2002"); // enable 0
        ZalreRexLogger.i("a");
        ZalreRexLogger.e("b");
        // Advances the main looper's clock by 200 seconds, so any timed send would already have
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));

        // A short wait is enough here, because no batch is expected at all.
        assertEquals(0, batches(500).size());
    }

    @Test
    public void partialBatchFromAnotherThreadGoesAfterTheDefaultTimeWithoutLinesAboveTheLevel() throws Exception {
        initServerLog("2001"); // globalLogLevel 2, queueSize 20 and queueTime 100 s by default
        // Logs from a thread other than the main one. It is joined before the clock moves, so both
        // calls have returned.
        Thread thread = new Thread(() -> {
            ZalreRexLogger.e("above the level");
            ZalreRexLogger.i("kept");
        });
        thread.start();
        thread.join();
        // Advancing 100 seconds matches the default queue time named above and triggers sending a
        // batch smaller than the queue size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));

        JsonArray batches = batches(5000);
        // The e() line is dropped and only the i() line is sent, in a batch of one.
        assertEquals(1, batches.size());
        assertEquals(1, batches.get(0).getAsJsonArray().size());
        assertEquals("kept", line(batches, 0, 0).get("content").getAsString());
    }

    @Test
    public void releaseSendsTheLinesStillWaiting() throws Exception {
        // The adapter is built straight from a token, without initServerLog.
        ServerLogAdapter adapter = new ServerLogAdapter(server.state.issueToken("2001", "user", "5001"));
        adapter.log(2, null, "last words");
        // release sends the one waiting line even though the queue is not full and no time has
        // passed.
        adapter.release();

        JsonArray batches = batches(5000);
        assertEquals(1, batches.size());
        assertEquals("last words", line(batches, 0, 0).get("content").getAsString());
    }
}
