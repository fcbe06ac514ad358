package standin.platform;

import static standin.platform.PlatformServer.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in for the platform's cloud-live (teacher) API under /cloudlive/: login by user id and
 * password or by token (seed "users"), logout, and the teacher's courses (seed "courses"): create,
 * list, the check before going live, entering a course (socket URL and a token for the course's
 * room, push servers, bitrates; the token entered it) and the heartbeat. member/award gives a
 * student of the token's course a positive number of a type of award, kept in "awards". Replies
 * are {code, msg, data}, code 0 for success.
 */
class CourseRoutes {
    static final String PREFIX = "/cloudlive/";
    /** The push choices a course is entered with: desc, bitrate (kbps), fps, width, height, select. */
    private static final String BITRATES = "[{desc:'SD',bitrate:600,fps:15,width:640,height:360,select:1},"
            + "{desc:'HD',bitrate:1200,fps:24,width:1280,height:720,select:0}]";

    static void install(final PlatformServer s) {
        s.route(PREFIX + "login", request -> {
            String key = request.param("key");
            String password = request.param("sendToken");
            JsonObject user;
            String token;
            if (password != null) {
                user = s.state.find("users", "uid", key);
                if (user == null || !password.equals(user.get("password").getAsString())) {
                    return reply(10010, "wrong user id or password", null);
                }
                token = s.state.issueToken(key, role(user), null);
            } else {
                user = userOf(s, key);
                if (user == null) {
                    return reply(10011, "invalid token", null);
                }
                token = key;
            }
            JsonObject data = new JsonObject();
            data.add("xid", user.get("uid"));
            data.add("nickname", user.get("nickname"));
            data.add("powerNum", user.get("powerNum"));
            data.add("createCoursePower", user.get("createCoursePower"));
            data.addProperty("authtoken", token);
            data.addProperty("heartbeat", 60);
            data.addProperty("avatarHost", s.httpUrl());
            JsonObject avatars = new JsonObject();
            for (String role : new String[]{"user", "admin", "spadmin"}) {
                avatars.addProperty(role, s.httpUrl() + "/avatar/" + role + ".png");
            }
            data.add("defaultAvatar", avatars);
            data.addProperty("websocket", websocket(s));
            return reply(0, "", data);
        });
        s.route(PREFIX + "logout", request -> {
            s.state.revokeToken(request.param("token"));
            return reply(0, "", null);
        });
        s.route(PREFIX + "course/add", request -> {
            JsonObject user = userOf(s, request.param("token"));
            if (user == null) {
                return reply(10011, "not logged in", null);
            }
            JsonObject body = request.json().getAsJsonObject();
            JsonObject course = new JsonObject();
            synchronized (s.state) {
                int id = 0;
                for (JsonElement c : s.state.array("courses")) {
                    id = Math.max(id, c.getAsJsonObject().get("courseId").getAsInt());
                }
                course.addProperty("courseId", String.valueOf(id + 1));
                course.add("courseName", body.get("course_name"));
                course.add("teacher", user.get("uid"));
                course.add("startTime", body.get("start_time"));
                course.add("endTime", body.get("end_time"));
                course.add("modeType", body.get("mode_type"));
                course.add("scenes", body.get("scenes"));
                s.state.array("courses").add(course);
            }
            JsonObject data = new JsonObject();
            data.add("courseId", course.get("courseId"));
            return reply(0, "", data);
        });
        s.route(PREFIX + "course/list", request -> {
            JsonObject user = userOf(s, request.param("token"));
            if (user == null) {
                return reply(10011, "not logged in", null);
            }
            JsonArray list = new JsonArray();
            synchronized (s.state) {
                for (JsonElement c : s.state.array("courses")) {
                    JsonObject course = c.getAsJsonObject();
                    if (course.get("teacher").equals(user.get("uid"))) {
                        JsonObject item = course.deepCopy();
                        item.remove("students");
                        item.add("detailEndTime", course.get("endTime"));
                        list.add(item);
                    }
                }
            }
            return reply(0, "", list);
        });
        s.route(PREFIX + "course/allowed", request -> {
            JsonObject user = userOf(s, request.param("token"));
            if (user == null) {
                return reply(10011, "not logged in", null);
            }
            return "teacher".equals(role(user)) ? reply(0, "", null) : reply(10012, "no right to go live", null);
        });
        s.route(PREFIX + "course/init", request -> {
            JsonObject user = userOf(s, request.param("token"));
            JsonObject course = course(s, user, request.param("course_id"));
            if (course == null) {
                return reply(10013, "no such course", null);
            }
            String uid = user.get("uid").getAsString();
            s.state.token(request.param("token")).add("course", course.get("courseId"));
            JsonObject data = new JsonObject();
            data.addProperty("websocket", websocket(s));
            data.addProperty("access_token", s.state.issueToken(uid, "teacher", course.get("courseId").getAsString()));
            data.addProperty("xid", uid);
            data.addProperty("fullMode", 0);
            JsonObject rtmp = new JsonObject();
            rtmp.addProperty("type", 0);
            rtmp.addProperty("host", "127.0.0.1");
            rtmp.addProperty("cdn", "local");
            rtmp.addProperty("pushProxy", 0);
            rtmp.add("proxys", new JsonArray());
            JsonArray rtmpConfig = new JsonArray();
            rtmpConfig.add(rtmp);
            data.add("rtmpConfig", rtmpConfig);
            data.addProperty("width", 640);
            data.addProperty("height", 360);
            data.addProperty("pushStatsInterval", 10);
            data.add("bitrateConfigList", JsonParser.parseString(BITRATES));
            return reply(0, "", data);
        });
        s.route(PREFIX + "member/award", request -> {
            JsonObject token = s.state.token(request.param("token"));
            JsonObject course = token == null || !token.has("course") ? null : s.state.find("courses", "courseId", token.get("course").getAsString());
            if (course == null) {
                return reply(10013, "no course entered with the token", null);
            }
            if (!course.getAsJsonArray("students").contains(new JsonPrimitive(String.valueOf(request.param("target_uid"))))) {
                return reply(10014, "not a member of the course", null);
            }
            int number = Integer.parseInt(request.param("number"));
            if (number <= 0) {
                return reply(10015, "the number must be positive", null);
            }
            JsonObject award = new JsonObject();
            award.add("courseId", course.get("courseId"));
            award.add("uid", token.get("uid"));
            award.addProperty("targetUid", request.param("target_uid"));
            award.addProperty("number", number);
            award.addProperty("type", Integer.parseInt(request.param("type")));
            award.addProperty("time", System.currentTimeMillis() / 1000);
            synchronized (s.state) {
                s.state.array("awards").add(award);
            }
            return reply(0, "awarded " + number + " to " + request.param("target_uid"), null);
        });
        s.route(PREFIX + "course/heartbeat", request -> {
            JsonObject course = course(s, userOf(s, request.param("token")), request.param("course_id"));
            if (course == null) {
                return reply(10013, "no such course", null);
            }
            synchronized (s.state) {
                course.addProperty("heartbeatAt", System.currentTimeMillis());
            }
            return reply(0, "", null);
        });
    }

    /** The user a token was issued to, or null. */
    static JsonObject userOf(PlatformServer s, String token) {
        JsonObject t = s.state.token(token);
        return t == null ? null : s.state.find("users", "uid", t.get("uid").getAsString());
    }

    /** The user's course with that id, or null. */
    static JsonObject course(PlatformServer s, JsonObject user, String courseId) {
        JsonObject course = courseId == null ? null : s.state.find("courses", "courseId", courseId);
        return user == null || course == null || !course.get("teacher").equals(user.get("uid")) ? null : course;
    }

    private static String role(JsonObject user) {
        return user.has("role") ? user.get("role").getAsString() : "user";
    }

    /** The socket URLs as a JSON array in a string, as the SDK keeps them. */
    private static String websocket(PlatformServer s) {
        JsonArray urls = new JsonArray();
        urls.add(s.socketUrl());
        return urls.toString();
    }
}
