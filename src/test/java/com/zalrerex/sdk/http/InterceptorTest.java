/*
 * Runs OkHttp clients that carry the SDK's interceptors against a local PlatformServer, then
 * checks how each call ends and which RequestResultState events arrive on EventBus. setUp
 * registers one handler on both /down.php and /down. The handler records the incoming send_log
 * header and fails whenever the Host header starts with 127.0.0.1. onRequestResult turns each
 * event into a short string in posted. Two tests give RetryAndChangeIpInterceptor host groups and
 * check that a failing or unreachable host is swapped for the next one in its group; a third
 * checks which failures LoadErrorStatisticalInterceptor reports.
 */
package com.zalrerex.sdk.http;

import android.os.Looper;

import com.zalrerex.sdk.event.RequestResultState;
import com.zalrerex.sdk.http.okhttp.interceptor.LoadErrorStatisticalInterceptor;
import com.zalrerex.sdk.http.okhttp.interceptor.RetryAndChangeIpInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK client's interceptors against the platform stand-in, whose /down(.php) fails when
 * reached as 127.0.0.1 and answers when reached as localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class InterceptorTest {
    private PlatformServer server;
    /**
     * One "success lastSegment errorMsg" string per RequestResultState, in delivery order.
     */
    private final List<String> posted = new ArrayList<>();
    /**
     * The send_log header value of each handled request, or "null" when it is absent, so a test
     * can see whether the marker left the client.
     */
    private final List<String> sendLogSeen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        // Throwing inside the handler makes the server fail the call, and the reporting test
        // expects such calls to be reported with 500.
        PlatformServer.Route down = request -> {
            sendLogSeen.add(String.valueOf(request.headers.get("send_log")));
            if (request.headers.get("host").startsWith("127.0.0.1")) {
                throw new IOException("down");
            }
            return "{\"code\":0}";
        };
        server.route("/down.php", down);
        server.route("/down", down);
        // Registered for each test and unregistered in tearDown, so events from one test never
        // land in another test's list.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onRequestResult(RequestResultState state) {
        posted.add(state.success + " " + state.url.replaceAll(".*/", "") + " " + state.errorMsg);
    }

    private Response get(OkHttpClient client, String url, boolean sendLog) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (sendLog) {
            // This is the marker that, in the last test, makes a non-.php call reportable; that
            // test expects the marker never to reach the server.
            request.header("send_log", "request_error");
        }
        return client.newCall(request.build()).execute();
    }

    @Test
    public void aFailedHostIsRetriedAtTheNextOfItsGroup() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryAndChangeIpInterceptor(Collections.singletonList(Arrays.asList("127.0.0.1", "localhost"))))
                .build();
        try (Response response = get(client, server.httpUrl() + "/down.php", false)) {
            assertEquals(200, response.code());
            // The retry rewrote the host, so the response's request is the one that reached the
            // server as localhost.
            assertEquals("localhost", response.request().url().host());
        }
    }

    @Test
    public void anUnreachableHostIsRetriedAtTheNextOfItsGroupAndTheLastErrorGoesOn() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryAndChangeIpInterceptor(Arrays.asList(Arrays.asList("127.0.0.2", "localhost"),
                        Arrays.asList("127.0.0.3", "127.0.0.4"))))
                .build();
        String unreachable = server.httpUrl().replace("127.0.0.1", "127.0.0.2");
        try (Response response = get(client, unreachable + "/down.php", false)) {
            assertEquals(200, response.code());
            assertEquals("localhost", response.request().url().host());
        }
        // Both hosts of the second group are unreachable, so the retries run out and the final
        // IOException reaches the caller.
        try {
            get(client, unreachable.replace("127.0.0.2", "127.0.0.3") + "/down.php", false);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void failedPhpCallsAndMarkedCallsAreReportedAndErrorsGoOn() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LoadErrorStatisticalInterceptor()).build();
        get(client, server.httpUrl() + "/down.php", false).close();
        get(client, server.httpUrl() + "/down", false).close();
        get(client, server.httpUrl() + "/down", true).close();
        // Binding port 0 gets a free port, and closing the socket at once leaves no listener on
        // it, so the call below fails to connect.
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        try {
            get(client, "http://127.0.0.1:" + closedPort + "/gone.json", false);
            fail();
        } catch (IOException expected) {
        }
        // Runs pending main-looper tasks so that events delivered there reach posted before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // Four calls give three entries: the .php failure, the marked /down failure and the
        // refused connection, which is reported with errorMsg timeout; the unmarked /down call
        // posts nothing.
        assertEquals("[false down.php 500, false down 500, false gone.json timeout]", posted.toString());
        // the marker is the client's own: it does not reach the server
        assertEquals("[null, null, null]", sendLogSeen.toString());
    }
}
