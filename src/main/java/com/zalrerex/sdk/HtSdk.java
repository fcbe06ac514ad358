/*
 * Keeps one process-wide room session. init tears down any previous session, builds the
 * whiteboard, then either starts playback or asks the server for the room and connects its socket.
 * Socket events are unwrapped on the socket's thread and routed by dispatch on the main thread to
 * listeners, the whiteboard or the RTC proxy. Listeners given to on() are kept and registered
 * again on every socket connect builds, because leave strips all listeners from the old socket.
 * leave stops the live timer, the ad countdown and playback.
 */
package com.zalrerex.sdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.whiteboard.DrawCommandListener;
import com.zalrerex.cloudlivepublish.whiteboard.DrawMessageDispatcher;
import com.zalrerex.cloudlivepublish.whiteboard.PageUrlParser;
import com.zalrerex.common.utils.HandlerUtils;
import com.zalrerex.sdk.config.ADConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.config.VideoViewConfig;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.draw.DrawSyncManager;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtBroadcastListener;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.HtDispatchNoticeListener;
import com.zalrerex.sdk.event.HtDispatchQuestionListener;
import com.zalrerex.sdk.event.HtDispatchRollAnnounceListener;
import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.HtVoteListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.event.OnLiveDurationListener;
import com.zalrerex.sdk.event.OnPlayerLoadStateChangeListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.event.OnVideoChangeListener;
import com.zalrerex.sdk.http.ContextHolder;
import com.zalrerex.sdk.http.HttpDispatcher;
import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.model.PreDataForPlaybackInitModel;
import com.zalrerex.sdk.module.AlbumItemEntity;
import com.zalrerex.sdk.module.BroadcastEntity;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.sdk.module.LotteryResult;
import com.zalrerex.sdk.module.NoticeEntity;
import com.zalrerex.sdk.module.QuestionEntity;
import com.zalrerex.sdk.module.RollEntity;
import com.zalrerex.sdk.module.RoomInfo;
import com.zalrerex.sdk.module.VideoModeType;
import com.zalrerex.sdk.module.VoteEntity;
import com.zalrerex.sdk.module.VotePubEntity;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.presenter.playback.PlaybackVideoViewPresenterImpl;
import com.zalrerex.sdk.retry.PlaybackRetryPolicy;
import com.zalrerex.sdk.retry.DelayedRetryPolicy;
import com.zalrerex.whiteboard.config.WBConfig;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.listener.OnPageChangeListener;
import com.zalrerex.whiteboard.model.PageBean;
import com.zalrerex.sdk.rtc.RtcOperatorProxy;
import com.zalrerex.sdk.rtc.interfaces.OnRtcErrorListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMediaStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcMemberListener;
import com.zalrerex.sdk.rtc.interfaces.OnRtcStatusListener;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;
import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;
import com.zalrerex.whiteboard.view.CloudWhiteBoardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * 学生端直播间入口. init authenticates the access token with the SDK server, which answers the
 * room's info, the room socket and the live stream; the socket's events then reach the listeners
 * set here, on the main thread. The server wraps each event's data as {cmd, args}.
 */
public class HtSdk {
    /**
     * Created lazily by getInstance; all state below belongs to the one session that is current.
     */
    private static HtSdk instance;

    private final Gson gson = new Gson();
    /**
     * Runs the once-a-second duration and ad ticks on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners given to on(), kept for the socket that init connects.
     */
    private final List<Object[]> socketListeners = new ArrayList<>();
    /**
     * Null before connect builds it and after leave; onResume and emit check for that.
     */
    private Socket socket;
    /**
     * Set by init; params() sends it with every HTTP call and connect puts it in the socket query.
     */
    private String token;
    private RoomInfo roomInfo;
    private boolean initLiveStatus;
    /**
     * Seconds since the epoch; durationTick subtracts it from the current second.
     */
    private long liveStartTime;
    /**
     * Replaced on each init and cleared by leave; stale callbacks compare their own board with it.
     */
    private CloudWhiteBoardView whiteBoardView;
    private VideoViewPresenterImpl videoPresenter;
    private String liveUrl;
    /**
     * Lives as long as the SDK; leave only releases it, and dispatch passes it every event it has
     * no case for.
     */
    private final RtcOperatorProxy rtc = new RtcOperatorProxy();

    private LiveInListener liveListener;
    private OnVideoChangeListener videoChangeListener;
    private OnLiveDurationListener liveDurationListener;
    private HtDispatchChatMessageListener chatListener;
    private HtDispatchQuestionListener questionListener;
    private HtVoteListener voteListener;
    private HtLotteryListener lotteryListener;
    private HtDispatchFlowerListener flowerListener;
    private HtDispatchNoticeListener noticeListener;
    private HtDispatchRollAnnounceListener rollListener;
    private HtBroadcastListener broadcastListener;

    /**
     * Synchronized so two threads cannot create two instances.
     */
    public static synchronized HtSdk getInstance() {
        if (instance == null) {
            instance = new HtSdk();
        }
        return instance;
    }

    /**
     * Shows the whiteboard in ppt and the live stream in video once the token is accepted; the
     * outcome reaches the LiveInListener as onLaunch (the room socket is connected) or onInitFail.
     * In PLAYBACK_NORMAL mode the room's ended lives play in video instead (see initPlayback).
     */
    public void init(ViewGroup ppt, ViewGroup video, String accessToken, TFMode mode) {
        // Clears any earlier session first, so a second init leaves no old socket, timer or
        // playback running.
        leave();
        token = accessToken;
        MediaUrlConfig.getInstance().setToken(accessToken);
        ContextHolder.init(ppt.getContext());
        ContextHolder.setToken(accessToken);
        // Kept in a final local so the page listener fetches drawings for this board, and drawPage
        // can spot that a later init replaced it.
        final CloudWhiteBoardView board = new CloudWhiteBoardView(ppt.getContext());
        whiteBoardView = board;
        whiteBoardView.setIsDraw(false);
        whiteBoardView.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageChange(int pageIndex, int totalPage) {
                // The page index is turned into the pid the server keys its commands by.
                drawPage(board, board.getPageInfoList().get(pageIndex).getPid());
            }
        });
        rtc.setWhiteboard(whiteBoardView);
        ppt.addView(whiteBoardView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Playback mode stops here, with no room request, socket or live presenter.
        if (mode == TFMode.PLAYBACK_NORMAL) {
            initPlayback(video);
            return;
        }
        videoPresenter = new VideoViewPresenterImpl(video);
        new DelayedRetryPolicy(videoPresenter);
        HttpDispatcher.getInstance().post("/room/init.php", params(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result) {
                JsonObject data = result.getAsJsonObject();
                roomInfo = gson.fromJson(data, RoomInfo.class);
                // The xid that lottery winners and kicked members are compared with.
                MtConfig.xid = data.get("xid").getAsString();
                liveUrl = data.get("liveUrl").getAsString();
                // Only the action "start" counts as a live in progress. The stream and the
                // duration clock then start from the server's start time.
                initLiveStatus = "start".equals(roomInfo.getAction());
                if (initLiveStatus) {
                    startLive(roomInfo.getStartTime());
                }
                // Connected whether or not the live is on, so a later start command can reach
                // onCommand.
                connect(data.get("websocket").getAsString());
            }

            @Override
            public void failed(String error) {
                if (liveListener != null) {
                    liveListener.onInitFail(error);
                }
            }
        });
    }

    public void onResume() {
        // Reconnects only a socket that exists and has dropped; before init, after leave or in
        // playback mode nothing happens.
        if (socket != null && !socket.connected()) {
            socket.connect();
        }
    }

    public void release() {
        leave();
        // Unlike leave, this also forgets the on() listeners, so a later init starts with none.
        socketListeners.clear();
    }

    private void leave() {
        if (socket != null) {
            // off() removes every listener, including those from on(); socketListeners keeps those
            // for the next connect.
            socket.off();
            socket.disconnect();
            socket = null;
        }
        stopLive();
        rtc.release();
        if (whiteBoardView != null) {
            whiteBoardView.release();
            whiteBoardView = null;
        }
        roomInfo = null;
        initLiveStatus = false;
        MtConfig.xid = null;
        // Playback and any ad stop here too, so leave serves both modes.
        stopPlayback();
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    /**
     * Whether the live was on when the room was entered.
     */
    public boolean getInitLiveStatus() {
        return initLiveStatus;
    }

    // 回放: the playback of the room's ended lives, with the ad before it.

    private PlaybackVideoViewPresenterImpl playbackPresenter;
    private PlaybackListener playbackListener;
    private OnPlayerLoadStateChangeListener loadStateListener;
    /**
     * Set by the app; no ad plays without it, even when the playback data names one.
     */
    private ViewGroup adContainer;
    private VideoViewConfig adContainerConfig;
    private OnADVideoListener adListener;
    private VideoViewPresenterImpl adPresenter;
    /**
     * Seconds left of the ad.
     */
    private int adLeft;

    /**
     * Loads the playback's data by the token: initSuccess or onInitFail follows; then the ad, when
     * the data names one and an ad container is set, and the album's first item.
     */
    private void initPlayback(ViewGroup video) {
        // The final local lets the callback see that a later init or leave replaced or cleared
        // playbackPresenter.
        final PlaybackVideoViewPresenterImpl presenter = new PlaybackVideoViewPresenterImpl(video);
        // Applies a listener set before init.
        presenter.setOnPlayerLoadStateChangeListener(loadStateListener);
        new PlaybackRetryPolicy(presenter);
        playbackPresenter = presenter;
        new PreDataForPlaybackInitModel().initPlayback(token, null, new PreDataForPlaybackInitModel.Callback() {
            @Override
            public void success(Object result) {
                // An answer meant for an earlier session is dropped before it touches the shared
                // playback data.
                if (presenter != playbackPresenter) {
                    return;
                }
                JsonObject data = (JsonObject) result;
                // Loaded before initSuccess fires.
                PlaybackDataManage.getInstance().load(data);
                if (playbackListener != null) {
                    playbackListener.initSuccess();
                }
                // Without a container the ad is skipped and item 0 plays at once; with one, the
                // album starts when the ad ends.
                if (data.has("ad") && adContainer != null) {
                    playAD(gson.fromJson(data.get("ad"), ADConfig.class));
                } else {
                    presenter.playAlbum(0);
                }
            }

            @Override
            public void failed(int code, String error) {
                PlaybackDataManage.getInstance().fail(error);
                if (playbackListener != null) {
                    playbackListener.onInitFail(error);
                }
            }
        });
    }

    private void stopPlayback() {
        // The countdown is cancelled before the presenter is cleared, since endAD plays the album
        // on playbackPresenter.
        closeAD();
        if (playbackPresenter != null) {
            playbackPresenter.stop();
            playbackPresenter = null;
        }
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public void playbackResume() {
        if (playbackPresenter != null) {
            playbackPresenter.resume();
        }
    }

    public void playbackPause() {
        if (playbackPresenter != null) {
            playbackPresenter.pause();
        }
    }

    /**
     * Unlike stopPlayback, this keeps the presenter, so later calls still reach it.
     */
    public void playbackStop() {
        if (playbackPresenter != null) {
            playbackPresenter.stop();
        }
    }

    /**
     * @param time milliseconds from the start of the album item
     */
    public void playbackSeekTo(int time) {
        if (playbackPresenter != null) {
            playbackPresenter.seekTo(time);
        }
    }

    /**
     * Plays the album item again from its start.
     */
    public void replayVideo() {
        if (playbackPresenter != null) {
            playbackPresenter.replay();
        }
    }

    /**
     * Milliseconds from the start of the album item.
     */
    public long getVideoCurrentTime() {
        // 0 when no playback presenter exists.
        return playbackPresenter == null ? 0 : playbackPresenter.getCurrentTime();
    }

    /**
     * One of PlaybackVideoViewPresenterImpl's STATE_ values.
     */
    public int getVideoCurrentStatus() {
        return playbackPresenter == null ? PlaybackVideoViewPresenterImpl.STATE_STOPPED : playbackPresenter.getState();
    }

    public void setOnPlayerLoadStateChangeListener(OnPlayerLoadStateChangeListener listener) {
        // Stored for presenters that later inits create, and applied to the current one.
        loadStateListener = listener;
        if (playbackPresenter != null) {
            playbackPresenter.setOnPlayerLoadStateChangeListener(listener);
        }
    }

    public void playAlbum(AlbumItemEntity item) {
        if (playbackPresenter != null) {
            // The item's position in the loaded album list selects what plays.
            playbackPresenter.playAlbum(PlaybackDataManage.getInstance().getAlbumList().indexOf(item));
        }
    }

    public void setPlaybackPlaySpeed(float speed) {
        if (playbackPresenter != null) {
            playbackPresenter.setSpeed(speed);
        }
    }

    /**
     * Where the ad plays.
     */
    public void setADVideoContainer(ViewGroup container) {
        adContainer = container;
    }

    public void setADVideoContainerConfig(VideoViewConfig config) {
        adContainerConfig = config;
    }

    public void setADVideoListener(OnADVideoListener listener) {
        adListener = listener;
    }

    private void playAD(ADConfig config) {
        if (adListener != null) {
            adListener.onADPrepare(config);
        }
        // Without a container config the container keeps its current background.
        if (adContainerConfig != null) {
            adContainer.setBackgroundColor(adContainerConfig.getBgColor());
        }
        // above the playback's views, which may have been added after it
        adContainer.setVisibility(View.VISIBLE);
        // Shown and raised before playing, so the ad covers the playback views.
        adContainer.bringToFront();
        // A separate presenter of the live kind plays the ad's url, apart from the playback
        // presenter.
        adPresenter = new VideoViewPresenterImpl(adContainer);
        adPresenter.play(config.url);
        if (adListener != null) {
            adListener.onADVideoStatusChange(1, "playing");
        }
        // Example: a duration of 3 reports 3, 2, 1 a second apart and ends the ad one second after
        // 1. A duration of 0 ends it on the first tick.
        adLeft = config.duration;
        // Posted rather than run directly, so the first tick comes after playAD returns.
        mainHandler.post(adTick);
    }

    private final Runnable adTick = new Runnable() {
        @Override
        public void run() {
            // Status 2 means the countdown ran out; 1 means playing and 3 means skipped.
            if (adLeft <= 0) {
                endAD(2, "ended");
                return;
            }
            if (adListener != null) {
                adListener.OnADCountDownTime(adLeft);
            }
            adLeft--;
            // The tick reschedules itself; only closeAD's removeCallbacks ends the chain.
            mainHandler.postDelayed(this, 1000);
        }
    };

    public void skipAD() {
        // Does nothing unless an ad presenter exists.
        if (adPresenter != null) {
            endAD(3, "skipped");
        }
    }

    /**
     * Ends the ad; the album's first item plays.
     */
    private void endAD(int status, String msg) {
        // closeAD runs first so no tick stays pending and the container is emptied before the
        // album starts.
        closeAD();
        if (adListener != null) {
            adListener.onADVideoStatusChange(status, msg);
        }
        // Both ending and skipping start the album at item 0.
        playbackPresenter.playAlbum(0);
    }

    private void closeAD() {
        // Removed even when no ad presenter exists, so a countdown never outlives closeAD.
        mainHandler.removeCallbacks(adTick);
        if (adPresenter != null) {
            adPresenter.stop();
            adPresenter = null;
            adContainer.removeAllViews();
            // Hiding the emptied container uncovers the playback views it was raised above.
            adContainer.setVisibility(View.GONE);
        }
    }

    private Map<String, String> params() {
        // Returns a new map on each call, so callers can add keys; insertion order keeps
        // access_token first.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("access_token", token);
        return params;
    }

    private void connect(String url) {
        try {
            IO.Options options = new IO.Options();
            // forceNew gives each init its own connection instead of sharing one for the same url.
            options.forceNew = true;
            options.query = "token=" + token;
            socket = IO.socket(url, options);
        } catch (Exception e) {
            // IO.socket throws on a url it cannot parse; that failure reaches onInitFail like a
            // rejected token.
            if (liveListener != null) {
                liveListener.onInitFail(e.getMessage());
            }
            return;
        }
        // once: onLaunch fires for the first connect only, not for reconnects made by onResume.
        socket.once(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (liveListener != null) {
                            liveListener.onLaunch();
                        }
                    }
                });
            }
        });
        // Built-in events go through listen and dispatch; the rtc: ones have no case there and
        // reach the RTC proxy through the default branch.
        for (String event : new String[]{"cmd", "chat:send", "question:ask", "question:reply", "vote:start", "vote:stop",
                "lottery:start", "lottery:stop", "flower:send", "notice:send", "roll:send", "broadcast:send",
                "member:kick", "member:forceout", "video:whiteboard",
                "rtc:start", "rtc:stop", "rtc:up", "rtc:down", "rtc:kick", "rtc:invite",
                "rtc:respondinvite", "rtc:power", "rtc:media"}) {
            listen(event);
        }
        // The app's own listeners go on after the built-ins, so both hear shared events.
        for (Object[] listener : socketListeners) {
            socket.on((String) listener[0], (Emitter.Listener) listener[1]);
        }
        // Connects only after every listener is on, so no early event is missed.
        socket.connect();
    }

    private void listen(final String event) {
        socket.on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs on the socket's thread; data is null when the first argument is missing or
                // is not a JSON object.
                final JSONObject data = args.length > 0 && args[0] instanceof JSONObject ? ((JSONObject) args[0]).optJSONObject("args") : null;
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null becomes an empty object, so Gson builds entities with default
                        // fields instead of dispatch failing.
                        dispatch(event, data == null ? new JSONObject() : data);
                    }
                });
            }
        });
    }

    private void dispatch(String event, JSONObject data) {
        // Serialized once; every Gson branch parses this text.
        String json = data.toString();
        switch (event) {
            case "cmd":
                onCommand(data);
                break;
            case "chat:send":
                if (chatListener != null) {
                    chatListener.receiveChatMessage(gson.fromJson(json, ChatEntity.class));
                }
                break;
            case "question:ask":
            case "question:reply":
                if (questionListener != null) {
                    questionListener.receiveQuestion(gson.fromJson(json, QuestionEntity.class));
                }
                break;
            case "vote:start":
                if (voteListener != null) {
                    voteListener.voteStart(gson.fromJson(json, VoteEntity.class));
                }
                break;
            case "vote:stop":
                if (voteListener != null) {
                    voteListener.voteStop(gson.fromJson(json, VotePubEntity.class));
                }
                break;
            case "lottery:start":
                if (lotteryListener != null) {
                    lotteryListener.lotteryStart();
                }
                break;
            case "lottery:stop":
                if (lotteryListener != null) {
                    LotteryResult result = gson.fromJson(json, LotteryResult.class);
                    // Example: with MtConfig.xid "42" and winners 7 and 42, the second comparison
                    // sets isWinner; with no winners it keeps the value Gson gave it.
                    for (RoomInfo.User winner : result.winners) {
                        result.isWinner |= String.valueOf(winner.xid).equals(MtConfig.xid);
                    }
                    lotteryListener.lotteryStop(result);
                }
                break;
            case "flower:send":
                if (flowerListener != null) {
                    // 0 when total is missing.
                    flowerListener.setFlowerNum(data.optInt("total"));
                }
                break;
            case "notice:send":
                if (noticeListener != null) {
                    noticeListener.receiveNotice(gson.fromJson(json, NoticeEntity.class));
                }
                break;
            case "roll:send":
                if (rollListener != null) {
                    rollListener.receiveRollAnnounce(gson.fromJson(json, RollEntity.class));
                }
                break;
            case "broadcast:send":
                if (broadcastListener != null) {
                    broadcastListener.receiveBroadcast(gson.fromJson(json, BroadcastEntity.class));
                }
                break;
            case "member:kick":
                // Only a kick naming this user's xid is reported, while forceout is reported with
                // no xid check.
                if (liveListener != null && data.optString("xid").equals(MtConfig.xid)) {
                    liveListener.memberKick();
                }
                break;
            case "member:forceout":
                if (liveListener != null) {
                    liveListener.memberForceout();
                }
                break;
            case "video:whiteboard":
                // A missing metadata field arrives as an empty string.
                onWhiteboard(data.optString("metadata"));
                break;
            default:
                rtc.dispatchEvent(event, data);
        }
    }

    /**
     * The teacher's whiteboard command: a page turn (t 51, adding a whiteboard page or a document
     * page with its picture that the view does not have yet) or a drawing, which shows when its
     * page does.
     */
    private void onWhiteboard(String metadata) {
        // A text search for "t":51 picks out page turns. Any other command, or any command while
        // no board exists, goes to draw, which drops drawings when there is no board.
        if (whiteBoardView == null || !metadata.contains("\"t\":51")) {
            draw(metadata);
            return;
        }
        // The turn's c string is parsed into page id, picture url, step and scroll.
        PageUrlParser page = new PageUrlParser(JsonParser.parseString(metadata).getAsJsonObject().get("c").getAsString());
        // Ids above WBConfig.WHITEBOARD_PID go to addWhiteBoard on every turn; lower ids are added
        // as document pages only when a picture is given and the view lacks the page.
        if (page.getPageId() > WBConfig.WHITEBOARD_PID) {
            whiteBoardView.addWhiteBoard(page.getPageId(), false);
        } else if (page.getImgUrl() != null && whiteBoardView.getPageInfo(page.getPageId()) == null) {
            PageBean document = new PageBean(Collections.singletonList(page.getImgUrl()), null, null, Color.WHITE);
            document.setPid(page.getPageId());
            whiteBoardView.addPageDatas(Collections.singletonList(document), false, false);
        }
        // The board turns in every case, even when neither branch added the page.
        whiteBoardView.gotoPage(page.getPageId(), page.getStep(), page.getScrollY());
    }

    private void draw(String metadata) {
        new DrawMessageDispatcher(new DrawCommandListener() {
            @Override
            public void addDrawData(int pid, int type, String content) {
                // Built from the command's type and content; null means no drawable and the
                // command is skipped.
                CDrawable drawable = FileCache.createDrawable(type, content);
                // whiteBoardView is read when each command arrives, so commands after leave are
                // dropped.
                if (drawable != null && whiteBoardView != null) {
                    drawable.transfer();
                    drawable.setIsClear(true);
                    whiteBoardView.addDrawData(pid, drawable);
                }
            }
        }).handleMessage(metadata, false);
    }

    /**
     * Draws the page's commands that the room's server keeps, as the board shows the page: a
     * read-only board has dropped the page's drawings.
     */
    private void drawPage(final CloudWhiteBoardView board, int pageId) {
        Map<String, String> params = params();
        // The pid goes as text alongside the access token.
        params.put("pid", String.valueOf(pageId));
        HttpDispatcher.getInstance().post("/cloudlive/whiteboard/command", params, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result) {
                // A later init replaced this board, so the fetched commands belong to no visible
                // page.
                if (board != whiteBoardView) {
                    return;
                }
                // The answer is an array of command strings, each drawn as if it had come over the
                // socket.
                for (JsonElement command : result.getAsJsonArray()) {
                    draw(command.getAsString());
                }
            }

            @Override
            public void failed(String error) {
            }
        });
    }

    /**
     * A command of the teacher's: live start and stop, camera and camera stream.
     */
    private void onCommand(JSONObject cmd) {
        // t is read as text for start and stop and as a number for camera codes; optInt also
        // accepts numeric strings, so "101" and 101 both match.
        String type = cmd.optString("t");
        if ("start".equals(type)) {
            // Uses the device clock in seconds, not the server's start time that init uses.
            startLive(System.currentTimeMillis() / 1000);
            if (liveListener != null) {
                liveListener.onLiveStart();
            }
        } else if ("stop".equals(type)) {
            stopLive();
            if (liveListener != null) {
                liveListener.onLiveStop();
            }
        } else if (videoChangeListener != null) {
            // Codes other than 101–104 are ignored.
            switch (cmd.optInt("t")) {
                case 101:
                    videoChangeListener.onCameraShow();
                    break;
                case 102:
                    videoChangeListener.onCameraHide();
                    break;
                case 103:
                    videoChangeListener.onVideoStart(VideoModeType.CAMERA_MODE);
                    break;
                case 104:
                    videoChangeListener.onVideoStop(VideoModeType.CAMERA_MODE);
                    break;
            }
        }
    }

    private final Runnable durationTick = new Runnable() {
        @Override
        public void run() {
            if (liveDurationListener != null) {
                // Example: a liveStartTime of 1000 with the clock at 1,065,000 ms reports 65
                // seconds.
                liveDurationListener.onTime((int) (System.currentTimeMillis() / 1000 - liveStartTime));
            }
            // Repeats until startLive or stopLive removes it.
            mainHandler.postDelayed(this, 1000);
        }
    };

    private void startLive(long startTime) {
        liveStartTime = startTime;
        DrawSyncManager.getInstance().setStartTime(startTime);
        // startLive is reached only in live mode, where init has already built videoPresenter.
        videoPresenter.play(liveUrl);
        // Removing before posting keeps one tick chain when a start arrives while one runs.
        mainHandler.removeCallbacks(durationTick);
        mainHandler.post(durationTick);
    }

    private void stopLive() {
        mainHandler.removeCallbacks(durationTick);
        // Null when leave runs before any live init or in playback mode.
        if (videoPresenter != null) {
            videoPresenter.stop();
        }
    }

    /**
     * 上讲台: the user's stage requests.
     */
    public RtcOperatorProxy getRtcOperatorProxy() {
        return rtc;
    }

    /**
     * The room whiteboard's drawing tools, for the user holding draw power.
     */
    public IWhiteBoardOperator getWhiteboardOperator() {
        // Null before init and after leave.
        return whiteBoardView;
    }

    public void setRtcStatusListener(OnRtcStatusListener listener) {
        rtc.setRtcStatusListener(listener);
    }

    public void setRtcMemberListener(OnRtcMemberListener listener) {
        rtc.setRtcMemberListener(listener);
    }

    public void setRtcMediaStatusListener(OnRtcMediaStatusListener listener) {
        rtc.setRtcMediaStatusListener(listener);
    }

    public void setRtcErrorListener(OnRtcErrorListener listener) {
        rtc.setRtcErrorListener(listener);
    }

    public void setWhiteboardPowerListener(OnWhiteboardPowerListener listener) {
        rtc.setWhiteboardPowerListener(listener);
    }

    public void setLiveListener(LiveInListener listener) {
        liveListener = listener;
    }

    public void setOnVideoChangeListener(OnVideoChangeListener listener) {
        videoChangeListener = listener;
    }

    public void setLiveDurationListener(OnLiveDurationListener listener) {
        liveDurationListener = listener;
    }

    /**
     * Listens to a room event as it arrives from the socket.
     */
    public void on(String event, Emitter.Listener listener) {
        // Stored even before init so connect registers it; with a socket already built it is added
        // at once as well.
        socketListeners.add(new Object[]{event, listener});
        if (socket != null) {
            socket.on(event, listener);
        }
    }

    /**
     * Listens to a room event's data, on the main thread.
     */
    public void on(final String event, final HtMessageListener listener) {
        on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Unlike dispatch, the listener receives null, not an empty object, when no args
                // object came.
                final JSONObject data = args.length > 0 && args[0] instanceof JSONObject ? ((JSONObject) args[0]).optJSONObject("args") : null;
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.receiveBroadcast(data);
                    }
                });
            }
        });
    }

    /**
     * Sends a room event; the server's answer has a code, missing or 0 for success. The callback
     * gets the answer, or its text as the error, on the main thread. An empty chat message is not
     * sent.
     */
    public void emit(String event, Object data, final Callback callback) {
        // Checked before the connection, so empty chat fails even while offline.
        if ("chat:send".equals(event) && (data == null || data.toString().isEmpty())) {
            callback.failed("聊天内容不能为空");
            return;
        }
        if (socket == null || !socket.connected()) {
            callback.failed("socket未连接");
            return;
        }
        // The ack arrives on the socket's thread, so the result hops to the UI thread.
        socket.emit(event, data, new Ack() {
            @Override
            public void call(final Object... args) {
                HandlerUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Object answer = args.length > 0 ? args[0] : null;
                        // A missing code counts as "0", and numeric 0 reads as "0". Example:
                        // {code:0} succeeds; {code:1} fails with its whole text; no answer fails
                        // with "null".
                        if (answer instanceof JSONObject && "0".equals(((JSONObject) answer).optString("code", "0"))) {
                            // Re-parsed into a Gson tree for the callback.
                            callback.success(JsonParser.parseString(answer.toString()));
                        } else {
                            callback.failed(String.valueOf(answer));
                        }
                    }
                });
            }
        });
    }

    public void setHtDispatchChatMessageListener(HtDispatchChatMessageListener listener) {
        chatListener = listener;
    }

    public void setHtDispatchQuestionListener(HtDispatchQuestionListener listener) {
        questionListener = listener;
    }

    /**
     * @param opts the chosen options, comma separated
     */
    public void sendVote(String vid, String opts, Callback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("vid", vid);
            data.put("opts", opts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        emit("vote:send", data, callback);
    }

    public void setHtVoteListener(HtVoteListener listener) {
        voteListener = listener;
    }

    public void setHtLotteryListener(HtLotteryListener listener) {
        lotteryListener = listener;
    }

    /**
     * Gives the teacher a flower; the answer tells how long until the next one may be sent.
     */
    public void sendFlower() {
        emit("flower:send", new JSONObject(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result) {
                if (flowerListener != null) {
                    // The answer's msg and leftTime are read directly from the success object.
                    flowerListener.sendFlowerSuccess(result.getAsJsonObject().get("msg").getAsString());
                    flowerListener.setFlowerLeftTime(result.getAsJsonObject().get("leftTime").getAsInt());
                }
            }

            @Override
            public void failed(String error) {
                if (flowerListener != null) {
                    try {
                        // On failure the error text is parsed as JSON and its leftTime (0 if
                        // absent) is reported. Text that does not parse, such as the not-connected
                        // message, only prints the exception.
                        flowerListener.setFlowerLeftTime(new JSONObject(error).optInt("leftTime"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void setHtDispatchFlowerListener(HtDispatchFlowerListener listener) {
        flowerListener = listener;
    }

    public void setHtDispatchNoticeListener(HtDispatchNoticeListener listener) {
        noticeListener = listener;
    }

    public void setHtDispatchRollAnnounceListener(HtDispatchRollAnnounceListener listener) {
        rollListener = listener;
    }

    public void setHtBroadcastListener(HtBroadcastListener listener) {
        broadcastListener = listener;
    }

    /**
     * The room's broadcasts that have not reached this user yet, as {broadcasts:[...]}.
     */
    public void getBroadcastsUnreceived(Callback<Object> callback) {
        Map<String, String> params = params();
        // The flag limits the answer to broadcasts not yet received; getAllBroadcasts omits it.
        params.put("unreceived", "1");
        HttpDispatcher.getInstance().post("/room/broadcasts.php", params, forward(callback));
    }

    public void getAllBroadcasts(Callback<Object> callback) {
        HttpDispatcher.getInstance().post("/room/broadcasts.php", params(), forward(callback));
    }

    /**
     * 课堂评价
     */
    public void sendScore(int contentScore, int methodScore, int effectScore, String msg, Callback<Object> callback) {
        Map<String, String> params = params();
        params.put("contentScore", String.valueOf(contentScore));
        params.put("methodScore", String.valueOf(methodScore));
        params.put("effectScore", String.valueOf(effectScore));
        params.put("msg", msg);
        // The three scores go as text alongside the message and access token.
        HttpDispatcher.getInstance().post("/room/score.php", params, forward(callback));
    }

    /**
     * Adapts a Callback<Object> to the Callback<JsonElement> HttpDispatcher takes, passing success
     * and failure through unchanged.
     */
    private static Callback<JsonElement> forward(final Callback<Object> callback) {
        return new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result) {
                callback.success(result);
            }

            @Override
            public void failed(String error) {
                callback.failed(error);
            }
        };
    }
}
