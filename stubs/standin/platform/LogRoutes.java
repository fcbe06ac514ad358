package standin.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in for the platform's log servers: the log config that an access token gets (from the
 * seed's "logConfigs", by the token's user) and the log upload, which keeps each batch in the
 * state's "logBatches" and prints one line per batch.
 */
class LogRoutes {
    static final String CONFIG = "/log/config";
    static final String UPLOAD = "/log/upload";

    static void install(final PlatformServer s) {
        s.route(CONFIG, request -> {
            JsonObject token = s.state.token(request.param("token"));
            JsonObject config = token == null ? null : s.state.find("logConfigs", "uid", token.get("uid").getAsString());
            if (config == null) {
                throw new IllegalArgumentException("no log config for this token");
            }
            JsonObject reply = config.deepCopy();
            reply.remove("uid");
            JsonObject user = new JsonObject();
            user.add("uid", token.get("uid"));
            if (token.has("room")) {
                user.add("course_id", token.get("room"));
            }
            reply.add("user", user);
            JsonObject handler = reply.has("handlerConfig") ? reply.getAsJsonObject("handlerConfig") : new JsonObject();
            handler.addProperty("serverUrl", s.httpUrl() + UPLOAD);
            reply.add("handlerConfig", handler);
            return reply;
        });
        s.route(UPLOAD, request -> {
            JsonArray batch = request.json().getAsJsonArray();
            synchronized (s.state) {
                s.state.array("logBatches").add(batch);
            }
            System.out.println("server: log batch " + batch.size() + " lines");
            return "";
        });
    }
}
