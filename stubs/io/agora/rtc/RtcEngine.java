package io.agora.rtc;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RTC engine (a remote media engine with native parts, which cannot be had). A
 * channel is kept by the platform stand-in: joining opens a socket.io connection to the setting
 * zalrerex.rtc.url with the channel key as its token, and the platform tells the channel's members
 * of each other's joins, leaves and mutes, which the engine reports through its event handler.
 * No media flows: each user's video is a view of one solid colour, the user's own colour while the
 * video is on and dark grey while it is off. One engine exists at a time, as create returns.
 */
public class RtcEngine {
    /** The platform refused the channel key; also reported when the connection fails. */
    static final int ERR_INVALID_CHANNEL_KEY = 110;

    private static RtcEngine engine;

    private final String appId;
    private final IRtcEngineEventHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, SurfaceView> views = new ConcurrentHashMap<>();
    /** Users in the channel whose video is off. */
    private final Set<Integer> videoOff = ConcurrentHashMap.newKeySet();
    private final Set<Integer> users = ConcurrentHashMap.newKeySet();
    private Socket socket;
    private String channel;
    private volatile int uid;
    private boolean joined;
    private boolean leaving;
    private boolean audioMuted;
    private boolean videoEnabled = true;
    private volatile boolean backCamera;
    private long joinStart;
    private VideoEncoderConfiguration encoderConfiguration;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty() || handler == null) {
            throw new Exception("no app id or event handler");
        }
        if (engine != null) {
            engine.leaveChannel();
        }
        engine = new RtcEngine(appId, handler);
        return engine;
    }

    public static synchronized void destroy() {
        if (engine != null) {
            engine.leaveChannel();
            engine = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public void setChannelProfile(int profile) {
    }

    public void enableVideo() {
    }

    public void setAudioProfile(int profile, int scenario) {
    }

    public void setLogFile(String path) {
    }

    public void enableDualStreamMode(boolean enabled) {
    }

    public void enableWebSdkInteroperability(boolean enabled) {
    }

    public void setClientRole(int role) {
    }

    public void adjustPlaybackSignalVolume(int volume) {
    }

    public void setRemoteVideoStreamType(int uid, int streamType) {
    }

    public void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        encoderConfiguration = configuration;
    }

    /** The stand-in carries no media, so there is nothing to mix. */
    public void setLiveTranscoding(LiveTranscoding transcoding) {
    }

    /**
     * Joins the channel as uid; the handler hears onJoinChannelSuccess once the platform has let
     * the engine in, or onError when it refuses.
     */
    public synchronized void joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        leaveChannel();
        channel = channelName;
        uid = optionalUid;
        leaving = false;
        joinStart = System.currentTimeMillis();
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + token + "&channel=" + channelName + "&uid=" + optionalUid + "&appid=" + appId
                + "&audio=" + !audioMuted + "&video=" + videoEnabled;
        try {
            socket = IO.socket(System.getProperty("zalrerex.rtc.url", ""), options);
        } catch (Exception e) {
            handler.onError(ERR_INVALID_CHANNEL_KEY);
            return;
        }
        final Socket joining = socket;
        socket.on("engine:joined", args -> {
            JSONArray others = (JSONArray) args[0];
            int elapsed = (int) (System.currentTimeMillis() - joinStart);
            if (joined) {
                handler.onRejoinChannelSuccess(channel, uid, elapsed);
            } else {
                joined = true;
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
            for (int i = 0; i < others.length(); i++) {
                userJoined(others.optJSONObject(i));
            }
        });
        socket.on("engine:user", args -> userJoined((JSONObject) args[0]));
        socket.on("engine:mute", args -> {
            JSONObject mute = (JSONObject) args[0];
            int user = mute.optInt("uid");
            if (mute.has("video")) {
                video(user, mute.optBoolean("video"));
                handler.onUserMuteVideo(user, !mute.optBoolean("video"));
            } else {
                handler.onUserMuteAudio(user, !mute.optBoolean("audio"));
            }
        });
        socket.on("engine:offline", args -> {
            JSONObject offline = (JSONObject) args[0];
            users.remove(offline.optInt("uid"));
            handler.onUserOffline(offline.optInt("uid"), offline.optInt("reason"));
        });
        socket.on("engine:refused", args -> {
            leaving = true;
            handler.onError(((Number) args[0]).intValue());
        });
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            if (leaving || joining != socket) {
                return;
            }
            if (joined) {
                handler.onConnectionInterrupted();
            } else {
                handler.onError(ERR_INVALID_CHANNEL_KEY);
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            if (!joined && joining == socket) {
                handler.onError(ERR_INVALID_CHANNEL_KEY);
            }
        });
        socket.on(Socket.EVENT_RECONNECT_FAILED, args -> handler.onConnectionLost());
        socket.connect();
    }

    public synchronized void leaveChannel() {
        if (socket != null) {
            leaving = true;
            socket.emit("engine:leave");
            socket.disconnect();
            socket.off();
            socket = null;
            boolean wasJoined = joined;
            joined = false;
            users.clear();
            if (wasJoined) {
                handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        }
    }

    public void setupLocalVideo(VideoCanvas canvas) {
        views.put(canvas.uid, canvas.view);
        if (!videoEnabled) {
            videoOff.add(canvas.uid);
        }
        paint(canvas.uid);
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
        views.put(canvas.uid, canvas.view);
        paint(canvas.uid);
        if (users.contains(canvas.uid) && !videoOff.contains(canvas.uid)) {
            handler.onFirstRemoteVideoDecoded(canvas.uid, width(), height(), 0);
        }
    }

    public void startPreview() {
        handler.onFirstLocalVideoFrame(width(), height(), 0);
    }

    public void stopPreview() {
    }

    /** Turns the camera around: the back camera shows the user's colour darker. */
    public int switchCamera() {
        backCamera = !backCamera;
        paint(uid);
        return 0;
    }

    public void enableLocalVideo(boolean enabled) {
        videoEnabled = enabled;
        video(uid, enabled);
        send("video", enabled);
    }

    public void muteLocalAudioStream(boolean muted) {
        audioMuted = muted;
        send("audio", !muted);
    }

    /**
     * Pushes the channel's mix to the URL; the platform records the push and the handler hears
     * onStreamPublished with the platform's code (0 for success).
     */
    public void addPublishStreamUrl(final String url, boolean transcodingEnabled) {
        Socket current = socket;
        if (current == null) {
            handler.onStreamPublished(url, ERR_INVALID_CHANNEL_KEY);
            return;
        }
        JSONObject publish = new JSONObject();
        try {
            publish.put("url", url);
            publish.put("transcoding", transcodingEnabled);
        } catch (Exception ignored) {
        }
        current.emit("engine:publish", new Object[]{publish}, (Ack) args -> handler.onStreamPublished(url, ((Number) args[0]).intValue()));
    }

    public void removePublishStreamUrl(String url) {
        if (socket != null) {
            socket.emit("engine:unpublish", url);
        }
    }

    private void send(String kind, boolean on) {
        if (socket != null) {
            JSONObject state = new JSONObject();
            try {
                state.put(kind, on);
            } catch (Exception ignored) {
            }
            socket.emit("engine:mute", state);
        }
    }

    private void userJoined(JSONObject user) {
        int joinedUid = user.optInt("uid");
        users.add(joinedUid);
        video(joinedUid, user.optBoolean("video", true));
        handler.onUserJoined(joinedUid, 0);
        if (!user.optBoolean("audio", true)) {
            handler.onUserMuteAudio(joinedUid, true);
        }
        if (!user.optBoolean("video", true)) {
            handler.onUserMuteVideo(joinedUid, true);
        }
    }

    private void video(int user, boolean on) {
        if (on) {
            videoOff.remove(user);
        } else {
            videoOff.add(user);
        }
        paint(user);
    }

    /**
     * Shows the user's colour (darker from the back camera), or dark grey while the video is off, on the user's view.
     * The colour is picked on the main thread when the view is painted, so a paint asked for from another thread
     * shows the engine's state as it is then.
     */
    private void paint(final int user) {
        main.post(() -> {
            SurfaceView view = views.get(user);
            if (view != null) {
                view.setBackgroundColor(videoOff.contains(user) ? Color.DKGRAY
                        : Color.HSVToColor(new float[]{(user * 47) % 360, 0.6f, user == uid && backCamera ? 0.5f : 0.9f}));
            }
        });
    }

    private int width() {
        return encoderConfiguration == null ? 320 : encoderConfiguration.dimensions.width;
    }

    private int height() {
        return encoderConfiguration == null ? 240 : encoderConfiguration.dimensions.height;
    }
}
