package standin.platform;

import static standin.platform.PlatformServer.reply;

import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's interactive (RTC) class service.
 * <ul>
 * <li>/cloudlive/rtc/init gives a room's user the RTC channel (the course), a channel key and the
 * user's RTC uid (1 for the course's teacher, the user's xid otherwise). The RTC engine stand-in
 * joins the channel over the socket with the channel key as its token (room "rtc:" + course) and
 * learns here of the other members' joins, leaves and mutes: engine:joined (the members already
 * there), engine:user, engine:mute {uid, audio|video}, engine:offline {uid, reason 0 left /
 * 1 dropped}, engine:refused (code).</li>
 * <li>/cloudlive/rtc/operate (command, xid, job): the room's stage. The teacher opens and closes
 * it, brings applicants up, kicks, switches a stage user's media and gives or takes the draw
 * power, and invites a student; a student applies, cancels, goes down, switches the own media
 * (status 10/11 where the teacher's is 0/1) and answers an invite (status "1" accepts and takes the
 * student up). Each change is pushed to the room as rtc:* {cmd, args}.</li>
 * <li>/cloudlive/rtc/cmd: the class's commands. start and stop go to the live command route;
 * whiteboard commands (from the teacher, or a student with the draw power) are kept per page and
 * relayed to the room's other users as video:whiteboard {args: {metadata}};
 * /cloudlive/whiteboard/command gives a page's kept commands.</li>
 * <li>/cloudlive/live/init: the class's state for a teacher who starts or comes back: its action
 * and start time, the last page command (step), the stage.</li>
 * </ul>
 */
class RtcRoutes {
    static final String APP_ID = "standin-rtc-app";
    static final String CHANNEL = "rtc:";

    private final PlatformServer s;
    /** channel room -> uid -> {uid, audio, video} */
    private final Map<String, Map<Integer, Map<String, Object>>> channels = new ConcurrentHashMap<>();
    /** channel room -> the URL its mix is pushed to */
    private final Map<String, String> published = new ConcurrentHashMap<>();
    /** room -> its stage */
    private final Map<String, Stage> stages = new ConcurrentHashMap<>();
    /** room -> page id -> the page's whiteboard commands since its last clear */
    private final Map<String, Map<Integer, List<String>>> pages = new ConcurrentHashMap<>();
    /** room -> the last page command (t 51) */
    private final Map<String, String> steps = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    /** A room's stage: open or not, the applications and the users on it, by xid. */
    private static class Stage {
        boolean open;
        final Map<Integer, Map<String, Object>> applies = new LinkedHashMap<>();
        final Map<Integer, Map<String, Object>> ups = new LinkedHashMap<>();
        final Set<Integer> invites = new HashSet<>();
        /** the teacher's media, {video, audio} */
        final Map<String, Object> zhubo = new LinkedHashMap<>();

        Stage() {
            zhubo.put("video", 1);
            zhubo.put("audio", 1);
        }
    }

    static void install(PlatformServer s) {
        new RtcRoutes(s);
    }

    private RtcRoutes(final PlatformServer s) {
        this.s = s;
        s.route("/cloudlive/rtc/init", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            String room = token.get("room").getAsString();
            String uid = token.get("uid").getAsString();
            boolean teacher = s.state.find("courses", "courseId", room).get("teacher").getAsString().equals(uid);
            JsonObject data = new JsonObject();
            data.addProperty("appID", APP_ID);
            data.addProperty("channel", room);
            data.addProperty("channelKey", s.state.issueToken(uid, token.get("role").getAsString(), CHANNEL + room));
            data.addProperty("xid", teacher ? "1" : uid);
            return reply(0, "ok", data);
        });

        s.route("/cloudlive/rtc/operate", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            String room = token.get("room").getAsString();
            String uid = token.get("uid").getAsString();
            Stage stage = stages.computeIfAbsent(room, r -> new Stage());
            String error;
            synchronized (stage) {
                error = operate(room, uid, stage, request.param("command"), request.param("xid"), Integer.parseInt(request.param("job")),
                        request.param("status"));
            }
            return error == null ? reply(0, "ok", null) : reply(1, error, null);
        });
        s.route("/cloudlive/rtc/cmd", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            JsonObject cmd = JsonParser.parseString(request.param("cmd")).getAsJsonObject();
            String type = cmd.get("t").getAsString();
            String room = token.get("room").getAsString();
            if (type.equals("start") || type.equals("stop")) {
                PlatformServer.Route live = s.routeOf("/cloudlive/live/cmd");
                return live == null ? reply(404, "no live command service", null) : live.handle(request);
            }
            String uid = token.get("uid").getAsString();
            Stage stage = stages.computeIfAbsent(room, r -> new Stage());
            Map<String, Object> up = stage.ups.get(Integer.parseInt(uid));
            if (!teacher(room, uid) && (up == null || !Integer.valueOf(1).equals(up.get("drawPower")))) {
                return reply(1, "no draw power", null);
            }
            if (cmd.has("p")) {
                List<String> page = pages.computeIfAbsent(room, r -> new ConcurrentHashMap<>())
                        .computeIfAbsent(cmd.get("p").getAsInt(), p -> new ArrayList<>());
                synchronized (page) {
                    if (type.equals("1")) {
                        page.clear();
                    } else if (!type.equals("51")) {
                        page.add(cmd.toString());
                    }
                }
            }
            if (type.equals("51")) {
                steps.put(room, cmd.toString());
            }
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("metadata", cmd.toString());
            s.pushToOthers(room, uid, "video:whiteboard", envelope("video:whiteboard", metadata));
            return reply(0, "ok", null);
        });
        s.route("/cloudlive/whiteboard/command", request -> {
            String room = s.state.roomOfToken(request.param("access_token"));
            if (room == null) {
                return reply(401, "access token invalid", null);
            }
            List<String> page = pages.computeIfAbsent(room, r -> new ConcurrentHashMap<>())
                    .getOrDefault(Integer.parseInt(request.param("pid")), new ArrayList<>());
            synchronized (page) {
                return reply(0, "ok", gson.toJsonTree(page));
            }
        });
        s.route("/cloudlive/live/init", request -> {
            String room = s.state.roomOfToken(request.param("access_token"));
            if (room == null) {
                return reply(401, "access token invalid", null);
            }
            if (!room.equals(request.param("params"))) {
                return reply(1, "not the course of the access token", null);
            }
            JsonObject course = s.state.find("courses", "courseId", room);
            JsonObject init = new JsonObject();
            init.addProperty("action", course.has("action") ? course.get("action").getAsString() : "wait");
            init.addProperty("startTime", course.has("liveStartTime") ? course.get("liveStartTime").getAsLong() : 0);
            init.addProperty("step", steps.get(room));
            Stage stage = stages.computeIfAbsent(room, r -> new Stage());
            JsonObject camera = new JsonObject();
            synchronized (stage) {
                camera.addProperty("status", stage.open ? "start" : "stop");
                camera.add("upUsers", gson.toJsonTree(stage.ups));
                camera.add("applyList", gson.toJsonTree(stage.applies.values()));
                JsonObject zhubo = new JsonObject();
                for (String kind : new String[]{"video", "audio"}) {
                    JsonObject status = new JsonObject();
                    status.add("status", gson.toJsonTree(stage.zhubo.get(kind)));
                    zhubo.add(kind, status);
                }
                camera.add("zhuboMedia", zhubo);
            }
            camera.addProperty("autoUp", 0);
            camera.addProperty("rtcVideoProfile", "{\"aspectRatio\":{\"w\":640,\"h\":480},\"fps\":15,\"kbps\":500}");
            JsonObject smallRtmp = new JsonObject();
            smallRtmp.addProperty("uid", course.get("teacher").getAsString());
            camera.add("small_rtmp", smallRtmp);
            JsonObject roomInfo = new JsonObject();
            roomInfo.addProperty("streamMode", 1);
            JsonObject reply = reply(0, "ok", null);
            reply.add("InitData", init);
            reply.add("room", roomInfo);
            reply.addProperty("nowTime", System.currentTimeMillis() / 1000);
            reply.add("usercamera", camera);
            return reply;
        });

        s.socket().addConnectListener(client -> {
            String room = channelOf(client);
            if (room == null) {
                return;
            }
            HandshakeData handshake = client.getHandshakeData();
            int code = !APP_ID.equals(handshake.getSingleUrlParam("appid")) ? 101
                    : !room.equals(CHANNEL + handshake.getSingleUrlParam("channel")) ? 102 : 0;
            if (code != 0) {
                client.set("refused", true);
                client.sendEvent("engine:refused", code);
                client.disconnect();
                return;
            }
            Map<String, Object> member = new LinkedHashMap<>();
            member.put("uid", Integer.parseInt(handshake.getSingleUrlParam("uid")));
            member.put("audio", Boolean.parseBoolean(handshake.getSingleUrlParam("audio")));
            member.put("video", Boolean.parseBoolean(handshake.getSingleUrlParam("video")));
            Map<Integer, Map<String, Object>> members = channels.computeIfAbsent(room, r -> new ConcurrentHashMap<>());
            client.sendEvent("engine:joined", new ArrayList<>(members.values()));
            members.put((Integer) member.get("uid"), member);
            s.relayToOthers(client, "engine:user", member);
        });
        s.socket().addDisconnectListener(client -> {
            String room = channelOf(client);
            if (room == null || client.get("refused") != null) {
                return;
            }
            Map<String, Object> offline = new LinkedHashMap<>();
            offline.put("uid", uid(client));
            offline.put("reason", client.get("left") == null ? 1 : 0);
            channels.get(room).remove(uid(client));
            s.push(room, "engine:offline", offline);
        });
        s.on("engine:leave", Object.class, (client, data, ack) -> client.set("left", true));
        s.on("engine:mute", Map.class, (client, data, ack) -> {
            Map<String, Object> member = channels.get(channelOf(client)).get(uid(client));
            Map<String, Object> mute = new LinkedHashMap<>();
            mute.put("uid", uid(client));
            for (Object kind : data.keySet()) {
                member.put((String) kind, data.get(kind));
                mute.put((String) kind, data.get(kind));
            }
            s.relayToOthers(client, "engine:mute", mute);
        });
        s.on("engine:publish", Map.class, (client, data, ack) -> {
            published.put(channelOf(client), (String) data.get("url"));
            ack.sendAckData(0);
        });
        s.on("engine:unpublish", String.class, (client, url, ack) -> published.remove(channelOf(client), url));
    }

    /**
     * One stage operation of the user uid: null when done, else why not. A student acts on the
     * own xid only.
     */
    private String operate(String room, String uid, Stage stage, String command, String target, int job, String status) {
        boolean teacher = teacher(room, uid);
        if (!(teacher ? TEACHER : STUDENT).contains(command)) {
            return "not allowed: " + command;
        }
        if (command.equals("open") || command.equals("close")) {
            stage.open = command.equals("open");
            stage.applies.clear();
            stage.ups.clear();
            stage.invites.clear();
            push(room, stage.open ? "rtc:start" : "rtc:stop", new LinkedHashMap<>());
            return null;
        }
        if (!stage.open) {
            return "rtc is not open";
        }
        int xid = teacher ? Integer.parseInt(target) : Integer.parseInt(uid);
        Map<String, Object> user = xid == 1 && teacher ? stage.zhubo : stage.ups.get(xid);
        switch (command) {
            case "apply":
                if (user != null || stage.applies.containsKey(xid)) {
                    return "already applied or on stage";
                }
                Map<String, Object> apply = member(xid);
                apply.put("roomid", Integer.parseInt(room));
                apply.put("time", (int) (System.currentTimeMillis() / 1000));
                apply.put("status", "apply");
                stage.applies.put(xid, apply);
                push(room, "rtc:apply", apply);
                return null;
            case "cancel":
                apply = stage.applies.remove(xid);
                if (apply == null) {
                    return "not applied";
                }
                push(room, "rtc:cancel", apply);
                return null;
            case "invite":
                if (user != null || !stage.invites.add(xid)) {
                    return "already invited or on stage";
                }
                push(room, "rtc:invite", member(xid));
                return null;
            case "respondInvite":
                if (!stage.invites.remove(xid)) {
                    return "not invited";
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("xid", xid);
                answer.put("status", status);
                push(room, "rtc:respondinvite", answer);
                if (!"1".equals(status)) {
                    return null;
                }
                stage.applies.put(xid, member(xid));
                // an accepted invite takes the user up
            case "up":
                if (stage.applies.remove(xid) == null) {
                    return "not applied";
                }
                user = member(xid);
                user.put("video", 1);
                user.put("audio", 1);
                user.put("drawPower", 0);
                stage.ups.put(xid, user);
                push(room, "rtc:up", user);
                return null;
        }
        if (user == null) {
            return "not on stage";
        }
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("xid", xid);
        change.put("job", job);
        switch (command) {
            case "down":
            case "kick":
                stage.ups.remove(xid);
                push(room, "rtc:" + command, user);
                return null;
            case "media":
                if (job < 1 || job > 4) {
                    return "no such media job";
                }
                user.put(job <= 2 ? "video" : "audio", (teacher ? 0 : 10) + job % 2);
                change.put("status", (teacher ? 0 : 10) + job % 2);
                push(room, "rtc:media", change);
                return null;
            default:
                if (job != 1 && job != 2) {
                    return "no such power job";
                }
                user.put("drawPower", job == 1 ? 1 : 0);
                push(room, "rtc:power", change);
                return null;
        }
    }

    private static final List<String> TEACHER = Arrays.asList("open", "close", "up", "kick", "media", "power", "invite");
    private static final List<String> STUDENT = Arrays.asList("apply", "cancel", "down", "media", "respondInvite");

    private boolean teacher(String room, String uid) {
        return s.state.find("courses", "courseId", room).get("teacher").getAsString().equals(uid);
    }

    /** {xid, uid, nickname, role} of the user */
    private Map<String, Object> member(int xid) {
        JsonObject user = s.state.find("users", "uid", String.valueOf(xid));
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("xid", xid);
        member.put("uid", String.valueOf(xid));
        member.put("nickname", user == null ? null : user.get("nickname").getAsString());
        member.put("role", "user");
        return member;
    }

    private void push(String room, String event, Map<String, Object> args) {
        s.push(room, event, envelope(event, args));
    }

    private static Map<String, Object> envelope(String event, Map<String, Object> args) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("cmd", event);
        envelope.put("args", args);
        return envelope;
    }

    /** The RTC channel room of an engine's connection, or null for other connections. */
    private String channelOf(SocketIOClient client) {
        String room = s.state.roomOfToken(client.getHandshakeData().getSingleUrlParam("token"));
        return room != null && room.startsWith(CHANNEL) ? room : null;
    }

    private static int uid(SocketIOClient client) {
        return Integer.parseInt(client.getHandshakeData().getSingleUrlParam("uid"));
    }
}
