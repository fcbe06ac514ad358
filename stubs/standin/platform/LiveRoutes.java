package standin.platform;

import static standin.platform.PlatformServer.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the platform's live commands and RTMP ingest. /cloudlive/live/cmd takes a class
 * command under the course's access token: "start" makes the course live with a new live id and
 * answers it with the push server (this stand-in's RTMP receiver), a second start while live is
 * refused (code 10020); "stop" ends the live; both reach the course's room as its own "cmd" event
 * does (RoomRoutes). Other commands (the whiteboard's) are taken as /cloudlive/rtc/cmd takes them:
 * kept per page and relayed to the room as video:whiteboard. /cloudlive/live/auth
 * authorizes a push URL of the living course (a query with a key). /cloudlive/live/proxy selects
 * the course's push line: 0 main, 1 KCP (its settings, the far end being the receiver), 2 room
 * acceleration; a later start answers it. The RTMP receiver, on a free loopback port, takes a
 * push of the living course's stream with that key (by any path ending in it, as a tunnel's is),
 * keeps the path in "pushPath" and counts its FLV tags in "flvTags".
 */
class LiveRoutes {
    static void install(final PlatformServer s) throws IOException {
        final ServerSocket ingest = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!ingest.isClosed()) {
                try {
                    Socket socket = ingest.accept();
                    Thread receiver = new Thread(() -> receive(s, socket), "rtmp-receiver");
                    receiver.setDaemon(true);
                    receiver.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtmp-ingest");
        acceptor.setDaemon(true);
        acceptor.start();
        PlatformServer.Route command = request -> {
            JsonObject course = courseOf(s, request.param("access_token"));
            if (course == null) {
                return reply(10011, "invalid token", null);
            }
            JsonObject cmd = JsonParser.parseString(request.param("cmd")).getAsJsonObject();
            String type = cmd.has("t") ? cmd.get("t").getAsString() : "";
            if (!"start".equals(type) && !"stop".equals(type)) {
                return s.routeOf(CourseRoutes.PREFIX + "rtc/cmd").handle(request);
            }
            String uid = s.state.token(request.param("access_token")).get("uid").getAsString();
            synchronized (s.state) {
                if ("start".equals(type)) {
                    if (course.has("living") && course.get("living").getAsBoolean()) {
                        return reply(10020, "the course is already living", null);
                    }
                    String liveId = UUID.randomUUID().toString().substring(0, 8);
                    course.addProperty("living", true);
                    course.addProperty("liveId", liveId);
                    course.addProperty("flvTags", 0);
                    JsonObject server = new JsonObject();
                    server.addProperty("host", "127.0.0.1:" + ingest.getLocalPort());
                    server.addProperty("hostGet", "127.0.0.1:" + ingest.getLocalPort());
                    server.addProperty("app", "live");
                    server.addProperty("path", stream(course));
                    server.addProperty("query", "");
                    server.addProperty("pushMode", "dns");
                    server.addProperty("cdn", "local");
                    server.addProperty("type", 0);
                    int line = course.has("line") ? course.get("line").getAsInt() : 0;
                    server.addProperty("pushProxy", line);
                    if (line == 1) {
                        server.add("rtmpProxy", kcpLine(ingest));
                    }
                    server.add("proxys", JsonParser.parseString("[{id:'kcp-1',index:1,name:'KCP',type:1},{index:2,name:'Room',type:2}]"));
                    JsonArray servers = new JsonArray();
                    servers.add(server);
                    JsonObject data = new JsonObject();
                    data.addProperty("liveid", liveId);
                    data.add("rtmpServers", servers);
                    s.rooms.command(course.get("courseId").getAsString(), uid, cmd);
                    return reply(0, "", data);
                }
                course.addProperty("living", false);
                s.rooms.command(course.get("courseId").getAsString(), uid, cmd);
            }
            return reply(0, "", null);
        };
        s.route(CourseRoutes.PREFIX + "live/cmd", command);
        s.route(CourseRoutes.PREFIX + "live/proxy", request -> {
            JsonObject course = courseOf(s, request.param("access_token"));
            int line = Integer.parseInt(request.param("line_type"));
            if (course == null || line < 0 || line > 2) {
                return reply(10022, "no such line", null);
            }
            JsonObject data = new JsonObject();
            synchronized (s.state) {
                course.addProperty("line", line);
            }
            if (line == 1) {
                data.addProperty("rtmpProxy", kcpLine(ingest).toString());
            } else if (line == 2) {
                data.addProperty("quic", "");
            }
            return reply(0, "", data);
        });
        s.route(CourseRoutes.PREFIX + "live/auth", request -> {
            JsonObject course = courseOf(s, request.param("access_token"));
            String url = request.param("url");
            synchronized (s.state) {
                if (course == null || !course.has("living") || !course.get("living").getAsBoolean() || url == null
                        || !url.endsWith("/live/" + stream(course))) {
                    return reply(10021, "no such live stream", null);
                }
                JsonObject data = new JsonObject();
                data.addProperty("url", url);
                data.addProperty("query", "key=" + key(course));
                return reply(0, "", data);
            }
        });
    }

    /** One push: "PUBLISH /live/<stream>?key=<key>", answered OK or NO, then tags (type, time, size, data). */
    private static void receive(PlatformServer s, Socket socket) {
        try (Socket in = socket) {
            DataInputStream data = new DataInputStream(new BufferedInputStream(in.getInputStream()));
            StringBuilder line = new StringBuilder();
            for (int c = data.read(); c >= 0 && c != '\n'; c = data.read()) {
                line.append((char) c);
            }
            JsonObject course = null;
            synchronized (s.state) {
                for (com.google.gson.JsonElement e : s.state.array("courses")) {
                    JsonObject candidate = e.getAsJsonObject();
                    if (candidate.has("living") && candidate.get("living").getAsBoolean()
                            && line.toString().endsWith("/live/" + stream(candidate) + "?key=" + key(candidate))) {
                        course = candidate;
                        course.addProperty("pushPath", line.substring("PUBLISH ".length()));
                    }
                }
            }
            OutputStream out = in.getOutputStream();
            out.write((course == null ? "NO\n" : "OK\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (course != null) {
                data.readByte();
                data.readInt();
                data.readFully(new byte[data.readInt()]);
                synchronized (s.state) {
                    course.addProperty("flvTags", course.get("flvTags").getAsInt() + 1);
                }
            }
        } catch (IOException e) {
            // the push ended
        }
    }

    /** The KCP line: its far end is the receiver itself. */
    private static JsonObject kcpLine(ServerSocket ingest) {
        JsonObject proxy = new JsonObject();
        proxy.addProperty("id", "kcp-1");
        proxy.addProperty("ip", "127.0.0.1");
        proxy.addProperty("port", ingest.getLocalPort());
        proxy.addProperty("key", "kcp-key");
        proxy.addProperty("crypt", "aes");
        proxy.addProperty("nocomp", 1);
        return proxy;
    }

    private static JsonObject courseOf(PlatformServer s, String token) {
        String room = s.state.roomOfToken(token);
        return room == null ? null : s.state.find("courses", "courseId", room);
    }

    private static String stream(JsonObject course) {
        return course.get("courseId").getAsString() + "_" + course.get("liveId").getAsString();
    }

    private static String key(JsonObject course) {
        return Integer.toHexString(stream(course).hashCode());
    }
}
