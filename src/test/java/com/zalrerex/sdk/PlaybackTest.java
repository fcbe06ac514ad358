/*
 * Robolectric tests that drive HtSdk's playback path against a PlatformServer started for each
 * test. Most tests first record lives with a teacher socket through recordLives, which also
 * rewrites their stored times. They then init playback with a student token and run the main
 * looper through await or awaitPlaying until the listeners, collected in heard, or the player
 * status show the expected result. The SDK, PlaybackInfo and PlaybackDataManage are singletons
 * shared across tests, so tearDown must release the SDK and clear the ad container before the next
 * test. Every MediaPlayer the SDK makes is gathered in players through ShadowMediaPlayer's create
 * listener.
 */
package com.zalrerex.sdk;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrerex.sdk.config.ADConfig;
import com.zalrerex.sdk.config.VideoViewConfig;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.event.HtDispatchPlaybackMsgListener;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.event.PlaybackBroadcastListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.http.PreDataRequestManager;
import com.zalrerex.sdk.model.PreDataForPlaybackInitModel;
import com.zalrerex.sdk.module.PlaybackInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The student's playback of a room's ended lives through HtSdk, as the student module calls it;
 * the teacher's client first holds the lives in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private PlatformServer server;
    private Activity activity;
    private FrameLayout video;
    /** Events heard by the listeners, as "name text". */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every MediaPlayer created during the test, in creation order, added by the create listener
     * set in setUp; a failed open followed by a retry leaves two entries.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * A singleton shared by every test, which is why tearDown releases it rather than dropping it.
     */
    private final HtSdk sdk = HtSdk.getInstance();
    /** Whether the players can open their videos (each is 10 s long). */
    private boolean openable = true;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        server.applySettings();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        video = new FrameLayout(activity);
        activity.setContentView(video);
        // Records each player the SDK creates so tests can count players and reach their shadows.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(10000, 0) gives each source a 10000 ms duration and no preparation delay;
        // while openable is false the provider returns null, so the source has no media info and
        // the player cannot open it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> openable ? new ShadowMediaPlayer.MediaInfo(10000, 0) : null);
        sdk.setPlaybackListener(new PlaybackListener() {
            public void initSuccess() {
                heard.add("initSuccess");
            }

            public void onInitFail(String msg) {
                heard.add("onInitFail " + msg);
            }
        });
        // Every test shares this chat listener, so chat positions show up in heard as "chat
        // <position>".
        PlaybackDataManage.getInstance().setChatListener(listener("chat"));
    }

    @After
    public void tearDown() {
        // Releasing the singleton SDK and dropping the ad container stops one test's player or ad
        // from carrying over into the next.
        sdk.release();
        sdk.setADVideoContainer(null);
        server.stop();
    }

    /**
     * Posts the credentials with course 5001 to /room/token and reads data.access_token from the
     * JSON reply; the same call serves both the teacher (1001) and the student (2001).
     */
    private String token(String uid, String password) throws Exception {
        Request request = new Request.Builder().url(server.httpUrl() + "/room/token")
                .post(new FormBody.Builder().add("uid", uid).add("password", password).add("courseId", "5001").build()).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").get("access_token").getAsString();
    }

    /**
     * Teacher 1001 holds the lives in course 5001's room, each with a chat, a question and three
     * broadcasts; then, as if they had taken their time, live n starts at 100n s and lasts 10 s,
     * its chat comes at 1 s, its question at 2 s, its broadcasts at 3, 4 and 5 s.
     */
    private void recordLives(int lives) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives the teacher its own connection rather than a shared manager for the same
        // URL; the token travels in the query string.
        options.forceNew = true;
        options.query = "token=" + token("1001", "teach123");
        Socket teacher = IO.socket(server.socketUrl(), options);
        teacher.connect();
        // Each emit waits for its ack, so the server stores one chat, one question and three
        // broadcasts per live, in order. That order is what lets the loop below index them by n
        // and 3n + i.
        for (int n = 0; n < lives; n++) {
            emit(teacher, "cmd", new JSONObject("{\"t\":\"start\"}"));
            emit(teacher, "chat:send", new JSONObject("{\"msg\":\"chat " + n + "\"}"));
            emit(teacher, "question:ask", "question " + n);
            for (int i = 0; i < 3; i++) {
                emit(teacher, "broadcast:send", new JSONObject("{\"content\":\"broadcast " + n + "." + i + "\"}"));
            }
            emit(teacher, "cmd", new JSONObject("{\"t\":\"stop\"}"));
        }
        teacher.disconnect();
        // Example for n = 1: start 1800000100, end 1800000110, chat at 1800000101, question at
        // 1800000102, broadcasts 3, 4 and 5 at 1800000103 to 1800000105.
        long start = 1800000000;
        for (int n = 0; n < lives; n++, start += 100) {
            JsonObject live = server.state.array("lives").get(n).getAsJsonObject();
            live.addProperty("start", start);
            live.addProperty("time", start + 10);
            server.state.array("chats").get(n).getAsJsonObject().addProperty("time", start + 1);
            server.state.array("questions").get(n).getAsJsonObject().addProperty("time", start + 2);
            for (int i = 0; i < 3; i++) {
                server.state.array("broadcasts").get(3 * n + i).getAsJsonObject().addProperty("time", start + 3 + i);
            }
        }
    }

    /**
     * The ack callback puts the event name in the queue; polling for up to 20 s and comparing
     * makes each emit finish before the next one is sent, and yields null, failing the assert, if
     * no ack comes.
     */
    private static void emit(Socket socket, String event, Object data) throws InterruptedException {
        BlockingQueue<Object> acked = new LinkedBlockingQueue<>();
        socket.emit(event, data, (Ack) args -> acked.add(event));
        assertEquals(event, acked.poll(20, TimeUnit.SECONDS));
    }

    /**
     * A new presentation layout is made on each call, but the shared video layout is reused;
     * onResume follows init as it would in an activity.
     */
    private void initPlayback(String token) {
        sdk.init(new FrameLayout(activity), video, token, TFMode.PLAYBACK_NORMAL);
        sdk.onResume();
    }

    /** Lets the main looper run until a heard event starts with the text. */
    private String await(String start) throws InterruptedException {
        // Up to 500 rounds of 10 ms looper time plus 10 ms real sleep. The looper time runs posted
        // callbacks; the sleep gives network threads real time to deliver. Matches are not
        // removed, so callers clear heard before waiting again for a prefix that already appeared.
        for (int i = 0; i < 500; i++) {
            for (String event : heard) {
                if (event.startsWith(start)) {
                    return event;
                }
            }
            idle(10);
            Thread.sleep(10);
        }
        throw new AssertionError("no " + start + " in " + heard);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper run until the album item plays. */
    private void awaitPlaying() throws InterruptedException {
        // Status 1 is playing here; elsewhere the tests read 0 for stopped and 2 for paused.
        for (int i = 0; i < 500 && sdk.getVideoCurrentStatus() != 1; i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertEquals(1, sdk.getVideoCurrentStatus());
    }

    /**
     * Logs the SDK's reported position as "name position", or "name failed error"; a seek back to
     * 0 reports chat position -1.
     */
    private HtDispatchPlaybackMsgListener listener(final String name) {
        return new HtDispatchPlaybackMsgListener() {
            public void getPlaybackMsgSuccess(int position) {
                heard.add(name + " " + position);
            }

            public void getPlaybackMsgFail(String error) {
                heard.add(name + " failed " + error);
            }
        };
    }

    @Test
    public void initWithAGoodTokenPlaysTheEndedLiveAfterItsAddressFailedOnce() throws Exception {
        // With a single live, PlaybackInfo shows no album, index 0, and the 10000 ms duration
        // supplied by the media info provider.
        recordLives(1);
        // the video cannot be opened at first; the retry loads the address again
        openable = false;
        initPlayback(token("2001", "learn123"));
        await("initSuccess");
        PlaybackInfo info = PlaybackInfo.getInstance();
        assertEquals("5001-1 Algebra I 10000 false 0", info.getLiveId() + " " + info.getTitle() + " " + info.getDurationLong()
                + " " + info.isAlbum() + " " + info.getCurrentAlbumIndex());
        assertEquals(1, PlaybackDataManage.getInstance().getAlbumList().size());
        assertTrue(info.getVideoInfoList().get(0).endsWith("zalrerex-live-5001-1.wav"));
        idle(100);
        // After the failed open the player is stopped (status 0); 2000 ms of looper time after the
        // source becomes openable lets the retry make a second player and play.
        assertEquals(0, sdk.getVideoCurrentStatus());
        openable = true;
        idle(2000);
        awaitPlaying();
        // One player for the failed open and one for the retry.
        assertEquals(2, players.size());
    }

    @Test
    public void aBadTokenFailsInitAndTheMessageLists() throws Exception {
        // The server's rejection reaches both the init listener and the chat list's failure
        // callback with the same message.
        initPlayback("no-such-token");
        assertEquals("onInitFail access token invalid", await("onInitFail"));
        assertEquals("chat failed access token invalid", await("chat failed"));
    }

    /** The player's speed, which the framework's player keeps natively. */
    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
        float speed = 1;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }
    }

    @Test
    @Config(shadows = SpeedShadow.class)
    public void pauseResumeSeekSpeedStopAndReplayDriveThePlayer() throws Exception {
        recordLives(1);
        List<Integer> loadStates = new ArrayList<>();
        sdk.setOnPlayerLoadStateChangeListener(loadStates::add);
        initPlayback(token("2001", "learn123"));
        awaitPlaying();
        // After the seek, 500 ms of looper time lets playback advance, hence the 4000 to 4600
        // window.
        sdk.playbackSeekTo(4000);
        idle(500);
        long time = sdk.getVideoCurrentTime();
        assertTrue(time + "", time >= 4000 && time <= 4600);
        sdk.playbackPause();
        assertEquals(2, sdk.getVideoCurrentStatus());
        // While paused, a further second of looper time leaves the position exactly where it was;
        // after resume the same second moves it by at least 1000 ms.
        idle(1000);
        assertEquals(time, sdk.getVideoCurrentTime());
        sdk.playbackResume();
        assertEquals(1, sdk.getVideoCurrentStatus());
        idle(1000);
        assertTrue(sdk.getVideoCurrentTime() >= time + 1000);
        sdk.setPlaybackPlaySpeed(2f);
        assertEquals(2f, ((SpeedShadow) Shadow.extract(players.get(0))).speed, 0);
        // MEDIA_INFO_BUFFERING_START (701) from the player is forwarded unchanged to the
        // load-state listener.
        shadowOf(players.get(0)).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("[701]", loadStates.toString());
        // Stop sets status 0 and position 0; replay starts again from the beginning, so the
        // position is under 1000 ms once it plays.
        sdk.playbackStop();
        assertEquals(0, sdk.getVideoCurrentStatus());
        assertEquals(0, sdk.getVideoCurrentTime());
        sdk.replayVideo();
        awaitPlaying();
        assertTrue(sdk.getVideoCurrentTime() < 1000);
    }

    @Test
    public void chatQuestionsAndBroadcastsFillAsPlayTimePassesThem() throws Exception {
        recordLives(1);
        PlaybackDataManage data = PlaybackDataManage.getInstance();
        data.setQuestionListener(listener("question"));
        // The single-message callback logs the content; the array callback logs the length and the
        // second element's content.
        data.setBroadcastListener(new PlaybackBroadcastListener() {
            public void onBroadcast(JSONObject msg) {
                heard.add("broadcast " + msg.optString("content"));
            }

            public void onBroadcastArray(JSONArray msgs) {
                heard.add("broadcasts " + msgs.length() + " " + msgs.optJSONObject(1).optString("content"));
            }
        });
        initPlayback(token("2001", "learn123"));
        awaitPlaying();
        // Chat is due at 1 s of play, so none has arrived right after playback starts; 1500 ms of
        // looper time passes it.
        assertEquals(0, data.getChatList().size());
        idle(1500);
        assertEquals("chat 0", await("chat"));
        assertEquals("Teacher Li: chat 0", data.getChatList().get(0).nickname + ": " + data.getChatList().get(0).msg);
        // The question is due at 2 s and the first broadcast at 3 s, so 2000 more ms delivers
        // both.
        assertEquals(0, data.getRawQuestionList().size());
        idle(2000);
        assertEquals("question 0", await("question"));
        assertEquals("question 0", data.getRawQuestionList().get(0).msg);
        assertEquals("broadcast broadcast 0.0", await("broadcast "));
        // Jumping to 6 s passes the broadcasts due at 4 s and 5 s, and they arrive together as one
        // array of two, the second being 0.2.
        sdk.playbackSeekTo(6000);
        assertEquals("broadcasts 2 broadcast 0.2", await("broadcasts"));
        // Cleared so the await below cannot match the earlier "chat 0"; seeking back to 0 reports
        // position -1 and empties the chat list.
        heard.clear();
        sdk.playbackSeekTo(0);
        assertEquals("chat -1", await("chat"));
        assertEquals(0, data.getChatList().size());
    }

    @Test
    public void theNextAlbumItemPlaysWhenOneEnds() throws Exception {
        // Two recorded lives make the playback an album of two items.
        recordLives(2);
        initPlayback(token("2001", "learn123"));
        awaitPlaying();
        assertTrue(PlaybackInfo.getInstance().isAlbum());
        // Each video lasts 10 s, so 10500 ms of looper time runs past the end of the first item
        // and the second, live 5001-2, starts.
        idle(10500);
        awaitPlaying();
        assertEquals(1, PlaybackInfo.getInstance().getCurrentAlbumIndex());
        assertEquals("5001-2", PlaybackInfo.getInstance().getLiveId());
        idle(1500);
        // The chat list now holds the second live's chat, so message data follows the album item
        // being played.
        assertEquals("chat 1", PlaybackDataManage.getInstance().getChatList().get(0).msg);
        sdk.playAlbum(PlaybackDataManage.getInstance().getAlbumList().get(0));
        awaitPlaying();
        assertEquals("5001-1", PlaybackInfo.getInstance().getLiveId());
    }

    @Test
    public void requestPlaybackDataAnswersTheDataOrTheServersCode() throws Exception {
        // Before any live is recorded the server answers 404; with an unknown token it answers
        // 401.
        String token = token("2001", "learn123");
        PreDataRequestManager manager = new PreDataRequestManager(activity);
        PreDataForPlaybackInitModel.Callback callback = new PreDataForPlaybackInitModel.Callback() {
            public void success(Object result) {
                heard.add("data " + result);
            }

            public void failed(int code, String error) {
                heard.add("failed " + code + " " + error);
            }
        };
        manager.requestPlaybackData(token, null, callback);
        assertEquals("failed 404 no playback of this room", await("failed"));
        manager.requestPlaybackData("no-such-token", null, callback);
        // Removes the first 404 answer so that await matches the 401 answer to the second request.
        heard.clear();
        assertEquals("failed 401 access token invalid", await("failed"));
        recordLives(1);
        manager.requestPlaybackData(token, null, callback);
        // substring(5) strips the "data " prefix added by the callback, leaving the result's JSON
        // text.
        JsonObject data = JsonParser.parseString(await("data").substring(5)).getAsJsonObject();
        JsonArray album = data.getAsJsonArray("album");
        assertEquals("5001-1 1", album.get(0).getAsJsonObject().get("liveId").getAsString() + " " + album.size());
        assertEquals("chat 0", data.getAsJsonArray("chatList").get(0).getAsJsonObject().get("msg").getAsString());
    }

    @Test
    public void theAdPlaysBeforeTheVideoCountsDownAndSkipEndsIt() throws Exception {
        recordLives(1);
        FrameLayout ad = new FrameLayout(activity);
        // A 300 by 200 container for the ad, added next to the content view.
        activity.addContentView(ad, new FrameLayout.LayoutParams(300, 200));
        VideoViewConfig config = new VideoViewConfig();
        config.setBgColor(0xff112233);
        sdk.setADVideoContainer(ad);
        sdk.setADVideoContainerConfig(config);
        sdk.setADVideoListener(new OnADVideoListener() {
            public void onADPrepare(ADConfig adConfig) {
                heard.add("prepare " + adConfig.duration);
            }

            public void onADVideoStatusChange(int what, String info) {
                heard.add("status " + what + " " + info);
            }

            public void OnADCountDownTime(int time) {
                heard.add("countDown " + time);
            }
        });
        String token = token("2001", "learn123");
        initPlayback(token);
        // The ad reports a 2 s duration, fills its container with the configured color and one
        // child view, and keeps the video stopped (status 0) while it runs.
        assertEquals("prepare 2", await("prepare"));
        assertEquals(0xff112233, ((ColorDrawable) ad.getBackground()).getColor());
        assertEquals(1, ad.getChildCount());
        assertEquals(0, sdk.getVideoCurrentStatus());
        assertEquals("status 2 ended", await("status 2"));
        // Whole order: init success, ad prepare, ad playing, a countdown of 2 then 1, ad ended;
        // the container's child is then removed and the video plays.
        assertEquals("[initSuccess, prepare 2, status 1 playing, countDown 2, countDown 1, status 2 ended]", heard.toString());
        assertEquals(0, ad.getChildCount());
        awaitPlaying();

        heard.clear();
        // A second init plays the ad again; skipAD logs status 3 before returning, so it is the
        // last entry at once.
        initPlayback(token);
        await("countDown 2");
        sdk.skipAD();
        assertEquals("status 3 skipped", heard.get(heard.size() - 1));
        awaitPlaying();
    }
}
