package standin.platform;

import static standin.platform.PlatformServer.reply;

import com.corundumstudio.socketio.SocketIOClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's live-room server. HTTP: a course's users get room tokens
 * (/room/token), the SDK's room init (/room/init.php: room info computed from the course and its
 * users, the socket and the stream), the stream URL (/room/media.php: a short tone the stand-in
 * writes as a WAV file), scores and broadcasts. Socket: each client's events are computed from the
 * room's state kept in the PlatformState (questions, votes, lotteries, notices, rolls, broadcasts,
 * flowers, scores, each with its "room") and pushed to the room as {cmd: event, args: data}.
 * Each live, from the teacher's start to the stop, is kept with the room's chat; once ended it is
 * an item of the room's playback (/playback/init.php: the lives' recordings, written as the
 * stream is, the chat, questions and broadcasts with their times, and a short ad before it).
 */
class RoomRoutes {
    /** A user may give one flower in this many seconds. */
    static final int FLOWER_SECONDS = 60;
    /** The ad before a playback lasts as long as its video, the stream's tone. */
    static final int AD_SECONDS = 2;

    private final PlatformServer s;
    private final Gson gson = new Gson();
    private final ObjectMapper jackson = new ObjectMapper();

    /** Answers one socket event of a user (token info {uid, role, room}); null answers nothing. */
    private interface Event {
        JsonObject handle(SocketIOClient client, JsonObject user, String room, JsonElement data) throws Exception;
    }

    static RoomRoutes install(PlatformServer s) {
        return new RoomRoutes(s);
    }

    private RoomRoutes(final PlatformServer s) {
        this.s = s;
        s.route("/room/token", request -> {
            JsonObject user = s.state.find("users", "uid", String.valueOf(request.param("uid")));
            JsonObject course = s.state.find("courses", "courseId", String.valueOf(request.param("courseId")));
            if (user == null || !user.get("password").getAsString().equals(request.param("password")) || course == null
                    || !(course.get("teacher").getAsString().equals(user.get("uid").getAsString())
                    || course.getAsJsonArray("students").contains(user.get("uid")))) {
                return reply(1, "not a user of this course", null);
            }
            JsonObject data = new JsonObject();
            data.addProperty("access_token", s.state.issueToken(user.get("uid").getAsString(), user.get("role").getAsString(), course.get("courseId").getAsString()));
            return reply(0, "ok", data);
        });
        s.route("/room/init.php", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            String room = token.get("room").getAsString();
            JsonObject course = s.state.find("courses", "courseId", room);
            JsonObject data = new JsonObject();
            data.addProperty("xid", Integer.parseInt(token.get("uid").getAsString()));
            data.addProperty("roomid", room);
            data.addProperty("action", course.has("action") ? course.get("action").getAsString() : "wait");
            data.addProperty("startTime", course.has("liveStartTime") ? course.get("liveStartTime").getAsLong() : 0);
            data.addProperty("liveTitle", course.get("courseName").getAsString());
            data.add("user", member(token.get("uid").getAsString()));
            data.add("zhuBo", member(course.get("teacher").getAsString()));
            data.add("noticeEntity", last("notices", room));
            data.add("rollEntity", last("rolls", room));
            data.addProperty("websocket", s.socketUrl());
            data.addProperty("liveUrl", stream(room));
            return reply(0, "ok", data);
        });
        s.route("/room/media.php", request -> {
            String room = s.state.roomOfToken(request.param("access_token"));
            if (room == null) {
                return reply(401, "access token invalid", null);
            }
            JsonObject data = new JsonObject();
            data.addProperty("url", stream(room));
            return reply(0, "ok", data);
        });
        s.route("/room/score.php", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            JsonObject score = stored("scores", token.get("room").getAsString());
            score.add("uid", token.get("uid"));
            for (String field : new String[]{"contentScore", "methodScore", "effectScore"}) {
                score.addProperty(field, Integer.parseInt(request.param(field)));
            }
            score.addProperty("msg", request.param("msg"));
            return reply(0, "ok", score);
        });
        s.route("/room/broadcasts.php", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            JsonArray list = new JsonArray();
            synchronized (s.state) {
                for (JsonObject broadcast : of("broadcasts", token.get("room").getAsString())) {
                    JsonArray received = broadcast.getAsJsonArray("received");
                    if (!"1".equals(request.param("unreceived")) || !received.contains(token.get("uid"))) {
                        received.add(token.get("uid"));
                        list.add(shown(broadcast));
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("broadcasts", list);
            return reply(0, "ok", data);
        });
        s.route("/playback/init.php", request -> {
            String room = s.state.roomOfToken(request.param("access_token"));
            if (room == null) {
                return reply(401, "access token invalid", null);
            }
            JsonArray album = new JsonArray();
            for (JsonObject live : of("lives", room)) {
                JsonObject item = new JsonObject();
                item.addProperty("liveId", room + "-" + (album.size() + 1));
                item.add("title", s.state.find("courses", "courseId", room).get("courseName"));
                item.add("startTime", live.get("start"));
                item.addProperty("duration", (live.get("time").getAsLong() - live.get("start").getAsLong()) * 1000);
                JsonArray urls = new JsonArray();
                urls.add(stream(item.get("liveId").getAsString()));
                item.add("videoUrls", urls);
                album.add(item);
            }
            if (album.size() == 0) {
                return reply(404, "no playback of this room", null);
            }
            JsonObject data = new JsonObject();
            data.add("album", album);
            for (String[] kind : new String[][]{{"chatList", "chats"}, {"questionList", "questions"}, {"broadcasts", "broadcasts"}}) {
                JsonArray list = new JsonArray();
                for (JsonObject item : of(kind[1], room)) {
                    list.add(shown(item));
                }
                data.add(kind[0], list);
            }
            JsonObject ad = new JsonObject();
            ad.addProperty("url", stream("ad"));
            ad.addProperty("duration", AD_SECONDS);
            data.add("ad", ad);
            return reply(0, "ok", data);
        });

        s.socket().addConnectListener(client -> {
            JsonObject user = user(client);
            if (user == null || !user.has("room")) {
                return;
            }
            String room = user.get("room").getAsString();
            for (SocketIOClient other : s.socket().getRoomOperations(room).getClients()) {
                JsonObject otherUser = user(other);
                if (other != client && otherUser != null && otherUser.get("uid").equals(user.get("uid"))) {
                    other.sendEvent("member:forceout", node(envelope("member:forceout", member(user.get("uid").getAsString()))));
                    other.disconnect();
                }
            }
            JsonObject joined = new JsonObject();
            joined.add("member", member(user.get("uid").getAsString()));
            s.relayToOthers(client, "member:join:other", node(envelope("member:join:other", joined)));
            s.push(room, "member:total", s.socket().getRoomOperations(room).getClients().size());
        });
        s.socket().addDisconnectListener(client -> {
            JsonObject user = user(client);
            if (user == null || !user.has("room")) {
                return;
            }
            String room = user.get("room").getAsString();
            push(room, "member:leave", member(user.get("uid").getAsString()));
            s.push(room, "member:total", s.socket().getRoomOperations(room).getClients().size());
        });
        s.on("member:list", Object.class, (client, data, ack) -> {
            JsonArray members = new JsonArray();
            for (SocketIOClient other : s.socket().getRoomOperations(s.roomOf(client)).getClients()) {
                members.add(member(user(other).get("uid").getAsString()));
            }
            ack.sendAckData(node(members));
        });
        event("member:kick", (client, user, room, data) -> {
            push(room, "member:kick", member(data.getAsString()));
            return new JsonObject();
        });
        for (final String change : new String[]{"chat:disable", "chat:enable"}) {
            event(change, (client, user, room, data) -> {
                JsonArray disabled = s.state.find("courses", "courseId", room).getAsJsonArray("chatDisabled");
                disabled.remove(data);
                if (change.equals("chat:disable")) {
                    disabled.add(data);
                }
                push(room, change, member(data.getAsString()));
                return new JsonObject();
            });
        }
        event("chat:send", (client, user, room, data) -> {
            String uid = user.get("uid").getAsString();
            if (s.state.find("courses", "courseId", room).getAsJsonArray("chatDisabled").contains(user.get("uid"))) {
                return reply(1, "chat disabled", null);
            }
            JsonObject chat = member(uid);
            chat.add("msg", data.isJsonObject() ? data.getAsJsonObject().get("msg") : data);
            chat.addProperty("time", now());
            JsonObject kept = chat.deepCopy();
            kept.addProperty("room", room);
            s.state.array("chats").add(kept);
            push(room, "chat:send", chat);
            return chat;
        });
        event("flower:send", (client, user, room, data) -> {
            String uid = user.get("uid").getAsString();
            long last = 0;
            for (JsonObject flower : of("flowers", room)) {
                if (flower.get("uid").getAsString().equals(uid)) {
                    last = flower.get("time").getAsLong();
                }
            }
            JsonObject answer = reply(0, "ok", null);
            long left = last + FLOWER_SECONDS - now();
            if (left > 0) {
                answer = reply(1, "the next flower can be sent in " + left + " s", null);
                answer.addProperty("leftTime", left);
                return answer;
            }
            stored("flowers", room).add("uid", user.get("uid"));
            JsonObject flower = member(uid);
            flower.addProperty("amount", 1);
            flower.addProperty("sendtime", now());
            flower.addProperty("chat", s.state.find("courses", "courseId", room).getAsJsonArray("chatDisabled").contains(user.get("uid")) ? 0 : 1);
            flower.addProperty("total", of("flowers", room).size());
            push(room, "flower:send", flower);
            answer.addProperty("leftTime", FLOWER_SECONDS);
            return answer;
        });
        event("question:ask", (client, user, room, data) -> question(user, room, 0, data.getAsString()));
        event("question:reply", (client, user, room, data) -> {
            int replyId = data.getAsJsonObject().get("replyId").getAsInt();
            for (JsonObject question : of("questions", room)) {
                if (question.get("id").getAsInt() == replyId && question.get("replyId").getAsInt() == 0) {
                    return question(user, room, replyId, data.getAsJsonObject().get("msg").getAsString());
                }
            }
            return reply(1, "no question " + replyId, null);
        });
        event("vote:start", (client, user, room, data) -> {
            JsonObject vote = stored("votes", room);
            vote.addProperty("vid", "v" + s.state.array("votes").size());
            vote.add("title", data.getAsJsonObject().get("title"));
            vote.add("opts", data.getAsJsonObject().get("opts"));
            vote.add("ballots", new JsonObject());
            push(room, "vote:start", shown(vote));
            return shown(vote);
        });
        event("vote:send", (client, user, room, data) -> {
            JsonObject vote = vote(room, data.getAsJsonObject().get("vid").getAsString());
            if (vote == null || vote.has("closed")) {
                return reply(1, "no open vote", null);
            }
            JsonArray chosen = new JsonArray();
            for (String opt : data.getAsJsonObject().get("opts").getAsString().split(",")) {
                if (!vote.getAsJsonArray("opts").contains(new JsonPrimitive(opt.trim()))) {
                    return reply(1, "no option " + opt, null);
                }
                chosen.add(opt.trim());
            }
            if (vote.getAsJsonObject("ballots").has(user.get("uid").getAsString())) {
                return reply(1, "already voted", null);
            }
            vote.getAsJsonObject("ballots").add(user.get("uid").getAsString(), chosen);
            return reply(0, "ok", null);
        });
        event("vote:stop", (client, user, room, data) -> {
            JsonObject vote = vote(room, data.getAsJsonObject().get("vid").getAsString());
            if (vote == null) {
                return reply(1, "no such vote", null);
            }
            vote.addProperty("closed", true);
            JsonObject result = new JsonObject();
            for (JsonElement opt : vote.getAsJsonArray("opts")) {
                int count = 0;
                for (Map.Entry<String, JsonElement> ballot : vote.getAsJsonObject("ballots").entrySet()) {
                    count += ballot.getValue().getAsJsonArray().contains(opt) ? 1 : 0;
                }
                result.addProperty(opt.getAsString(), count);
            }
            JsonObject published = new JsonObject();
            published.add("vid", vote.get("vid"));
            published.add("title", vote.get("title"));
            published.addProperty("total", vote.getAsJsonObject("ballots").size());
            published.add("result", result);
            push(room, "vote:stop", published);
            return published;
        });
        event("lottery:start", (client, user, room, data) -> {
            stored("lotteries", room);
            push(room, "lottery:start", new JsonObject());
            return new JsonObject();
        });
        event("lottery:stop", (client, user, room, data) -> {
            List<String> candidates = new ArrayList<>();
            for (SocketIOClient other : s.socket().getRoomOperations(room).getClients()) {
                String uid = user(other).get("uid").getAsString();
                if ("user".equals(user(other).get("role").getAsString()) && !candidates.contains(uid)) {
                    candidates.add(uid);
                }
            }
            Collections.shuffle(candidates);
            int num = data.isJsonObject() && data.getAsJsonObject().has("num") ? data.getAsJsonObject().get("num").getAsInt() : 1;
            JsonArray winners = new JsonArray();
            for (String uid : candidates.subList(0, Math.min(num, candidates.size()))) {
                winners.add(member(uid));
            }
            JsonObject result = new JsonObject();
            result.add("winners", winners);
            of("lotteries", room).get(of("lotteries", room).size() - 1).add("winners", winners);
            push(room, "lottery:stop", result);
            return result;
        });
        for (final String[] kind : new String[][]{{"notice:send", "notices"}, {"roll:send", "rolls"}, {"broadcast:send", "broadcasts"}}) {
            event(kind[0], (client, user, room, data) -> {
                JsonObject item = stored(kind[1], room);
                item.addProperty("id", of(kind[1], room).size());
                item.add("content", data.getAsJsonObject().get("content"));
                JsonArray received = new JsonArray();
                for (SocketIOClient other : s.socket().getRoomOperations(room).getClients()) {
                    received.add(user(other).get("uid"));
                }
                item.add("received", received);
                push(room, kind[0], shown(item));
                return shown(item);
            });
        }
        event("cmd", (client, user, room, data) -> {
            command(room, user.get("uid").getAsString(), data.isJsonObject() ? data.getAsJsonObject() : JsonParser.parseString(data.getAsString()).getAsJsonObject());
            return new JsonObject();
        });
    }

    /**
     * A command of the room's teacher uid, from the room's socket or the live command route: a start
     * or stop sets the course's action and start time (a stop keeps the ended live for the
     * playback); each command goes to the room's other users as cmd. The caller holds the state.
     */
    void command(String room, String uid, JsonObject cmd) {
        String type = cmd.has("t") ? cmd.get("t").getAsString() : "";
        JsonObject course = s.state.find("courses", "courseId", room);
        if (type.equals("stop") && course.has("liveStartTime") && course.get("liveStartTime").getAsLong() > 0) {
            stored("lives", room).add("start", course.get("liveStartTime"));
        }
        if (type.equals("start") || type.equals("stop")) {
            course.addProperty("action", type);
            course.addProperty("liveStartTime", type.equals("start") ? now() : 0);
        }
        s.pushToOthers(room, uid, "cmd", node(envelope("cmd", cmd)));
    }

    /** Registers a socket event of a room's user; the answer goes back as the ack. */
    private void event(String name, Event event) {
        s.on(name, Object.class, (client, data, ack) -> {
            JsonObject user = user(client);
            String room = user.get("room").getAsString();
            JsonObject answer;
            synchronized (s.state) {
                if (!s.state.find("courses", "courseId", room).has("chatDisabled")) {
                    s.state.find("courses", "courseId", room).add("chatDisabled", new JsonArray());
                }
                answer = event.handle(client, user, room, gson.toJsonTree(data));
            }
            if (ack.isAckRequested()) {
                ack.sendAckData(node(answer));
            }
        });
    }

    private JsonObject user(SocketIOClient client) {
        return s.state.token(client.getHandshakeData().getSingleUrlParam("token"));
    }

    /** {xid, uid, nickname, role} of a user; the course's teacher has the role "spadmin". */
    private JsonObject member(String uid) {
        JsonObject user = s.state.find("users", "uid", uid);
        JsonObject member = new JsonObject();
        member.addProperty("xid", Integer.parseInt(uid));
        member.addProperty("uid", uid);
        member.add("nickname", user == null ? null : user.get("nickname"));
        member.addProperty("role", user != null && "teacher".equals(user.get("role").getAsString()) ? "spadmin" : "user");
        return member;
    }

    private JsonObject question(JsonObject user, String room, int replyId, String msg) {
        JsonObject question = member(user.get("uid").getAsString());
        question.addProperty("id", of("questions", room).size() + 1);
        question.addProperty("replyId", replyId);
        question.addProperty("msg", msg);
        question.addProperty("time", now());
        JsonObject kept = stored("questions", room);
        for (Map.Entry<String, JsonElement> field : question.entrySet()) {
            kept.add(field.getKey(), field.getValue());
        }
        push(room, replyId == 0 ? "question:ask" : "question:reply", question);
        return question;
    }

    private JsonObject vote(String room, String vid) {
        for (JsonObject vote : of("votes", room)) {
            if (vote.get("vid").getAsString().equals(vid)) {
                return vote;
            }
        }
        return null;
    }

    /** A new element of the named state array, in the room, stamped now. */
    private JsonObject stored(String array, String room) {
        JsonObject item = new JsonObject();
        item.addProperty("room", room);
        item.addProperty("time", now());
        synchronized (s.state) {
            s.state.array(array).add(item);
        }
        return item;
    }

    private List<JsonObject> of(String array, String room) {
        List<JsonObject> items = new ArrayList<>();
        synchronized (s.state) {
            for (JsonElement element : s.state.array(array)) {
                if (element.getAsJsonObject().get("room").getAsString().equals(room)) {
                    items.add(element.getAsJsonObject());
                }
            }
        }
        return items;
    }

    /** The newest of the room's items shown to the room, or {} when there is none. */
    private JsonObject last(String array, String room) {
        List<JsonObject> items = of(array, room);
        return items.isEmpty() ? new JsonObject() : shown(items.get(items.size() - 1));
    }

    /** An item as the room sees it: without the state's own fields. */
    private static JsonObject shown(JsonObject item) {
        JsonObject shown = item.deepCopy();
        for (String field : new String[]{"room", "received", "ballots", "closed"}) {
            shown.remove(field);
        }
        return shown;
    }

    private void push(String room, String event, JsonObject data) {
        s.push(room, event, node(envelope(event, data)));
    }

    private static JsonObject envelope(String event, JsonObject data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("cmd", event);
        envelope.add("args", data);
        return envelope;
    }

    /** Gson JSON as the socket library writes it. */
    private Object node(JsonElement json) {
        try {
            return jackson.readTree(json.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The room's live stream: a two-second 440 Hz tone, 8 kHz 8-bit mono WAV, written once.
     */
    private static String stream(String room) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "zalrerex-live-" + room + ".wav");
        if (!file.exists()) {
            int rate = 8000;
            int samples = rate * 2;
            ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
            for (int i = 0; i < samples; i++) {
                wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(wav.array());
            }
        }
        return file.getPath();
    }
}
