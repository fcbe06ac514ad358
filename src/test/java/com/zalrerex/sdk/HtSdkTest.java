package com.zalrerex.sdk;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.module.RoomInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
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
    private final HtSdk sdk = HtSdk.getInstance();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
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

    private String token(String uid, String password) throws Exception {
        Request request = new Request.Builder().url(server.httpUrl() + "/room/token")
                .post(new FormBody.Builder().add("uid", uid).add("password", password).add("courseId", "5001").build()).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").get("access_token").getAsString();
    }

    /** Student 2001 enters course 5001's room, and teacher 1001's client joins it. */
    private void enter() throws Exception {
        FrameLayout ppt = new FrameLayout(activity);
        FrameLayout video = new FrameLayout(activity);
        activity.setContentView(ppt);
        activity.addContentView(video, new FrameLayout.LayoutParams(300, 200));
        sdk.init(ppt, video, token("2001", "learn123"), TFMode.LIVE_NORMAL);
        sdk.onResume();
        await("onLaunch");
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + token("1001", "teach123");
        teacher = IO.socket(server.socketUrl(), options);
        for (String event : new String[]{"chat:send", "flower:send", "question:ask"}) {
            teacher.on(event, args -> teacherGot.add((JSONObject) args[0]));
        }
        teacher.connect();
        for (int i = 0; i < 500 && !teacher.connected(); i++) {
            Thread.sleep(10);
        }
    }

    /** Lets the main looper run until a heard event starts with the text. */
    private String await(String start) throws InterruptedException {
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
        for (JSONObject got; (got = teacherGot.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (got.optString("cmd").equals(event)) {
                return got.optJSONObject("args");
            }
        }
        throw new AssertionError("teacher got no " + event);
    }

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
        assertEquals("wait", room.getAction());
        assertEquals("Student Wang", room.getUser().nickname);
        assertEquals(1001, room.getZhuBo().xid);
        assertFalse(sdk.getInitLiveStatus());
    }

    @Test
    public void initWithABadTokenFails() throws Exception {
        sdk.init(new FrameLayout(activity), new FrameLayout(activity), "no-such-token", TFMode.LIVE_NORMAL);
        assertEquals("onInitFail access token invalid", await("onInitFail"));
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        sdk.setHtDispatchChatMessageListener(chat -> heard.add("chat " + chat.nickname + ": " + chat.msg));
        enter();
        sdk.emit("chat:send", "hello teacher", answer("sent"));
        JSONObject chat = teacherGets("chat:send");
        assertEquals("Student Wang: hello teacher", chat.getString("nickname") + ": " + chat.getString("msg"));
        teacherEmits("chat:send", "{\"msg\":\"hello class\"}");
        assertEquals("chat Teacher Li: hello class", await("chat Teacher"));
        assertTrue(await("sent").contains("hello teacher"));
    }
}
