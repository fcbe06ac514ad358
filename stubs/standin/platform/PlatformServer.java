package standin.platform;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the platform's own server (its HTTP API and its socket.io push), which cannot be
 * had. Both listen on loopback on free ports. The state lives in memory ({@link PlatformState},
 * seeded from platform-seed.json); each area adds its HTTP routes and socket events.
 * {@link #applySettings()} points the SDK's base-URL settings at this server.
 */
public class PlatformServer {

    /** One HTTP call: its method, path, query, form or JSON body and headers. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        /** The body as it came, for files. */
        public final byte[] raw;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            raw = readBytes(exchange.getRequestBody());
            body = new String(raw, StandardCharsets.UTF_8);
        }

        /** A query or form parameter. */
        public String param(String name) {
            String value = query.get(name);
            if (value == null && body.contains("=") && !body.trim().startsWith("{") && !body.trim().startsWith("[")) {
                value = parseForm(body).get(name);
            }
            return value;
        }

        public JsonElement json() {
            return JsonParser.parseString(body);
        }
    }

    /**
     * Answers one HTTP call; the result is written as JSON (a String is written as it is, a byte[]
     * as a file). A route whose path ends in "/" answers for the files in that folder and the
     * folders below it.
     */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    public final PlatformState state;
    private final HttpServer http;
    private final SocketIOServer socket;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private final List<Runnable> stops = new ArrayList<>();
    /** The live room, whose class commands the live command route also gives. */
    final RoomRoutes rooms;

    private PlatformServer(PlatformState state) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(freePort());
        socket = new SocketIOServer(config);
        socket.addConnectListener(this::onConnect);
        LogRoutes.install(this);
        CourseRoutes.install(this);
        rooms = RoomRoutes.install(this);
        LiveRoutes.install(this);
        RtcRoutes.install(this);
        DocumentRoutes.install(this);
        VodRoutes.install(this);
    }

    /** Starts a server seeded from platform-seed.json. */
    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer(PlatformState.seeded());
        server.http.start();
        server.socket.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        socket.stop();
        stops.forEach(Runnable::run);
    }

    /** Runs when the server stops (an area's own servers). */
    public void onStop(Runnable stop) {
        stops.add(stop);
    }

    /** http://127.0.0.1:port */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** http://127.0.0.1:port of the socket.io server */
    public String socketUrl() {
        return "http://127.0.0.1:" + socket.getConfiguration().getPort();
    }

    /** Points the SDK's base-URL settings (system properties) at this server. */
    public void applySettings() {
        System.setProperty("zalrerex.log.url", httpUrl() + LogRoutes.UPLOAD);
        System.setProperty("zalrerex.logconfig.url", httpUrl() + LogRoutes.CONFIG);
        System.setProperty("zalrerex.api.url", httpUrl() + "/");
        System.setProperty("zalrerex.sdk.url", httpUrl());
        System.setProperty("zalrerex.rtc.url", socketUrl());
    }

    /** The platform's reply envelope {code, msg[, data]}. */
    public static JsonObject reply(int code, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The route of the path, or null. */
    public Route routeOf(String path) {
        return routes.get(path);
    }

    public SocketIOServer socket() {
        return socket;
    }

    /**
     * Socket clients give their token as the handshake parameter "token" and join the room that
     * the token belongs to; a client with an unknown token is disconnected.
     */
    private void onConnect(SocketIOClient client) {
        String room = state.roomOfToken(client.getHandshakeData().getSingleUrlParam("token"));
        if (room == null) {
            client.disconnect();
        } else {
            client.joinRoom(room);
        }
    }

    /** The room a connected client joined. */
    public String roomOf(SocketIOClient client) {
        for (String room : client.getAllRooms()) {
            if (!room.isEmpty()) {
                return room;
            }
        }
        return null;
    }

    /** Relays the event to the other clients of the sender's room, and acks an empty reply. */
    public void relay(String event) {
        socket.addEventListener(event, Object.class, (client, data, ack) -> {
            relayToOthers(client, event, data);
            if (ack.isAckRequested()) {
                ack.sendAckData(new LinkedHashMap<>());
            }
        });
    }

    public void relayToOthers(SocketIOClient sender, String event, Object data) {
        String room = roomOf(sender);
        if (room != null) {
            socket.getRoomOperations(room).sendEvent(event, sender, data);
        }
    }

    /** Pushes an event to the room's clients other than those of the user uid. */
    public void pushToOthers(String room, String uid, String event, Object data) {
        for (SocketIOClient other : socket.getRoomOperations(room).getClients()) {
            JsonObject user = state.token(other.getHandshakeData().getSingleUrlParam("token"));
            if (user != null && !user.get("uid").getAsString().equals(uid)) {
                other.sendEvent(event, data);
            }
        }
    }

    /** Pushes an event to every client of the room. */
    public void push(String room, String event, Object data) {
        socket.getRoomOperations(room).sendEvent(event, data);
    }

    /** Registers a socket event with a typed handler (the ack may be unused). */
    public <T> void on(String event, Class<T> type, SocketHandler<T> handler) {
        socket.addEventListener(event, type, handler::handle);
    }

    public interface SocketHandler<T> {
        void handle(SocketIOClient client, T data, AckRequest ack) throws Exception;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        byte[] file = null;
        try {
            Request request = new Request(exchange);
            Route route = routes.get(request.path);
            // else the route of the nearest folder that holds the path
            for (String folder = request.path; route == null && folder.length() > 1; route = routes.get(folder)) {
                folder = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
            }
            if (route == null) {
                status = 404;
                reply = "{\"code\":404,\"msg\":\"no route " + request.path + "\"}";
            } else {
                Object result = route.handle(request);
                file = result instanceof byte[] ? (byte[]) result : null;
                reply = result instanceof String ? (String) result : gson.toJson(result);
            }
        } catch (Exception e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("code", 500);
            error.addProperty("msg", String.valueOf(e));
            reply = error.toString();
        }
        byte[] bytes = file != null ? file : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq < 0) {
                    form.put(URLDecoder.decode(pair, "UTF-8"), "");
                } else {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return form;
    }

    static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        }
    }
}
