package standin.platform;

import static standin.platform.PlatformServer.reply;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's stage (co-host) service of a live room. The room's stage state: open
 * or not, who applied, who is on stage with their media states (1/0 set by the teacher, 11/10 by
 * the user), who is invited and who may draw. Students change it over HTTP (/room/rtc.php:
 * apply, cancel, down, media job 1-4, respondInvite status "1" to accept, answered {code, msg}) and
 * upload strokes while they may draw (/room/draw.php); the room's teacher changes it with
 * /cloudlive/rtc/operate (command open, close, up, kick, invite, media job 1-4 or power job 1 give,
 * 2 take, on the user xid). Each change is pushed to the room as {cmd: event, args: data}: rtc:start,
 * rtc:stop, rtc:apply, rtc:cancel, rtc:up, rtc:down, rtc:kick, rtc:invite, rtc:respondinvite,
 * rtc:media {xid, job, status}, rtc:power {xid, job}; a stroke as video:whiteboard {metadata:
 * stroke}, also kept in the state's "commands" with its room.
 */
class StageRoutes {
    private final PlatformServer s;
    private final Map<String, Stage> stages = new ConcurrentHashMap<>();

    /** One room's stage. */
    private static class Stage {
        boolean open;
        final List<Integer> applies = new ArrayList<>();
        final Map<Integer, Map<String, Object>> up = new LinkedHashMap<>();
        final List<Integer> invites = new ArrayList<>();
        final List<Integer> drawers = new ArrayList<>();
    }

    static void install(PlatformServer s) {
        new StageRoutes(s);
    }

    private StageRoutes(final PlatformServer s) {
        this.s = s;
        s.route("/room/rtc.php", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            String room = token.get("room").getAsString();
            int xid = token.get("uid").getAsInt();
            synchronized (this) {
                return student(room, stage(room), xid, request.param("command"), request.param("job"), request.param("status"));
            }
        });
        s.route("/room/draw.php", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            String room = token.get("room").getAsString();
            if (!stage(room).drawers.contains(token.get("uid").getAsInt())) {
                return reply(1, "no draw power", null);
            }
            JsonObject command = new JsonObject();
            command.addProperty("room", room);
            command.add("cmd", JsonParser.parseString(request.param("draw")));
            synchronized (s.state) {
                s.state.array("commands").add(command);
            }
            Map<String, Object> whiteboard = new LinkedHashMap<>();
            whiteboard.put("metadata", request.param("draw"));
            push(room, "video:whiteboard", whiteboard);
            return reply(0, "ok", null);
        });
        s.route("/cloudlive/rtc/operate", request -> {
            JsonObject token = s.state.token(request.param("access_token"));
            if (token == null || !token.has("room")) {
                return reply(401, "access token invalid", null);
            }
            String room = token.get("room").getAsString();
            if (!s.state.find("courses", "courseId", room).get("teacher").equals(token.get("uid"))) {
                return reply(1, "not the teacher", null);
            }
            synchronized (this) {
                return teacher(room, stage(room), request.param("command"), Integer.parseInt(request.param("xid")),
                        Integer.parseInt(request.param("job")));
            }
        });
    }

    private Object student(String room, Stage stage, int xid, String command, String job, String status) {
        Map<String, Object> user = stage.up.get(xid);
        switch (String.valueOf(command)) {
            case "apply":
                if (!stage.open || user != null || stage.applies.contains(xid)) {
                    return reply(1, !stage.open ? "连麦未开启" : "已申请", null);
                }
                stage.applies.add(xid);
                push(room, "rtc:apply", member(xid));
                break;
            case "cancel":
                if (!stage.applies.remove((Integer) xid)) {
                    return reply(1, "未申请", null);
                }
                push(room, "rtc:cancel", member(xid));
                break;
            case "down":
                if (stage.up.remove(xid) == null) {
                    return reply(1, "未上讲台", null);
                }
                stage.drawers.remove((Integer) xid);
                push(room, "rtc:down", user);
                break;
            case "media":
                if (user == null) {
                    return reply(1, "未上讲台", null);
                }
                media(room, user, Integer.parseInt(job), 10);
                break;
            case "respondInvite":
                if (!stage.invites.remove((Integer) xid)) {
                    return reply(1, "没有邀请", null);
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("xid", xid);
                answer.put("status", status);
                push(room, "rtc:respondinvite", answer);
                if ("1".equals(status)) {
                    up(room, stage, xid);
                }
                break;
            default:
                return reply(1, "unknown command " + command, null);
        }
        return reply(0, "ok", null);
    }

    private Object teacher(String room, Stage stage, String command, int xid, int job) {
        Map<String, Object> user = stage.up.get(xid);
        switch (String.valueOf(command)) {
            case "open":
            case "close":
                stage.open = command.equals("open");
                if (!stage.open) {
                    stages.remove(room);
                }
                push(room, stage.open ? "rtc:start" : "rtc:stop", new LinkedHashMap<>());
                break;
            case "up":
                if (user != null) {
                    return reply(1, "已上讲台", null);
                }
                up(room, stage, xid);
                break;
            case "kick":
                if (user == null) {
                    return reply(1, "未上讲台", null);
                }
                stage.up.remove(xid);
                stage.drawers.remove((Integer) xid);
                push(room, "rtc:kick", user);
                break;
            case "invite":
                if (user != null || stage.invites.contains(xid)) {
                    return reply(1, "已邀请", null);
                }
                stage.invites.add(xid);
                push(room, "rtc:invite", member(xid));
                break;
            case "media":
                if (user == null) {
                    return reply(1, "未上讲台", null);
                }
                media(room, user, job, 0);
                break;
            case "power":
                if (user == null) {
                    return reply(1, "未上讲台", null);
                }
                stage.drawers.remove((Integer) xid);
                if (job == 1) {
                    stage.drawers.add(xid);
                }
                Map<String, Object> power = new LinkedHashMap<>();
                power.put("xid", xid);
                power.put("job", job);
                push(room, "rtc:power", power);
                break;
            default:
                return reply(1, "unknown command " + command, null);
        }
        return reply(0, "ok", null);
    }

    private void up(String room, Stage stage, int xid) {
        stage.applies.remove((Integer) xid);
        Map<String, Object> user = member(xid);
        user.put("video", 1);
        user.put("audio", 1);
        stage.up.put(xid, user);
        push(room, "rtc:up", user);
    }

    /**
     * @param job 1 open video, 2 close video, 3 open audio, 4 close audio
     * @param by  0 for the teacher, 10 for the user
     */
    private void media(String room, Map<String, Object> user, int job, int by) {
        int status = by + (job % 2);
        user.put(job <= 2 ? "video" : "audio", status);
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("xid", user.get("xid"));
        media.put("job", job);
        media.put("status", status);
        push(room, "rtc:media", media);
    }

    private Stage stage(String room) {
        return stages.computeIfAbsent(room, r -> new Stage());
    }

    /** {xid, nickname, role} of a user. */
    private Map<String, Object> member(int xid) {
        JsonObject user = s.state.find("users", "uid", String.valueOf(xid));
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("xid", xid);
        member.put("nickname", user == null ? null : user.get("nickname").getAsString());
        member.put("role", "user");
        return member;
    }

    private void push(String room, String event, Map<String, Object> data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("cmd", event);
        envelope.put("args", data);
        s.push(room, event, envelope);
    }
}
