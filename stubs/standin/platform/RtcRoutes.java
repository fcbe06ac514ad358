package standin.platform;

import static standin.platform.PlatformServer.reply;

import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's RTC service. /cloudlive/rtc/init gives a room's user the RTC
 * channel (the course), a channel key and the user's RTC uid (1 for the course's teacher, the
 * user's xid otherwise). The RTC engine stand-in joins the channel over the socket with the
 * channel key as its token (room "rtc:" + course) and learns here of the other members' joins,
 * leaves and mutes: engine:joined (the members already there), engine:user, engine:mute
 * {uid, audio|video}, engine:offline {uid, reason 0 left / 1 dropped}, engine:refused (code).
 */
class RtcRoutes {
    static final String APP_ID = "standin-rtc-app";
    static final String CHANNEL = "rtc:";

    private final PlatformServer s;
    /** channel room -> uid -> {uid, audio, video} */
    private final Map<String, Map<Integer, Map<String, Object>>> channels = new ConcurrentHashMap<>();
    /** channel room -> the URL its mix is pushed to */
    private final Map<String, String> published = new ConcurrentHashMap<>();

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

    /** The RTC channel room of an engine's connection, or null for other connections. */
    private String channelOf(SocketIOClient client) {
        String room = s.state.roomOfToken(client.getHandshakeData().getSingleUrlParam("token"));
        return room != null && room.startsWith(CHANNEL) ? room : null;
    }

    private static int uid(SocketIOClient client) {
        return Integer.parseInt(client.getHandshakeData().getSingleUrlParam("uid"));
    }
}
