package standin.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform server's storage: users, courses and documents from platform-seed.json,
 * and the tokens issued since start, all in memory.
 */
public class PlatformState {
    /** The seed: {"users":[...],"courses":[...],"documents":[...]}; areas add to it as they run. */
    public final JsonObject data;
    /** token -> {"uid":..,"role":..,"room":..} */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();

    PlatformState(JsonObject data) {
        this.data = data;
        for (JsonElement user : array("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.has("token")) {
                JsonObject t = new JsonObject();
                t.addProperty("uid", u.get("uid").getAsString());
                t.addProperty("role", u.has("role") ? u.get("role").getAsString() : "user");
                if (u.has("room")) {
                    t.addProperty("room", u.get("room").getAsString());
                }
                tokens.put(u.get("token").getAsString(), t);
            }
        }
    }

    static PlatformState seeded() throws IOException {
        try (InputStream in = PlatformState.class.getResourceAsStream("platform-seed.json")) {
            return new PlatformState(JsonParser.parseString(PlatformServer.readAll(in)).getAsJsonObject());
        }
    }

    public synchronized JsonArray array(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The element of the named array whose field has the value, or null. */
    public synchronized JsonObject find(String array, String field, String value) {
        for (JsonElement element : array(array)) {
            JsonObject o = element.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** Issues a new token for the user; room is the live room (course) it enters, or null. */
    public String issueToken(String uid, String role, String room) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JsonObject t = new JsonObject();
        t.addProperty("uid", uid);
        t.addProperty("role", role);
        if (room != null) {
            t.addProperty("room", room);
        }
        tokens.put(token, t);
        return token;
    }

    /** {"uid":..,"role":..,"room":..} of a token, or null when unknown. */
    public JsonObject token(String token) {
        return token == null ? null : tokens.get(token);
    }

    public void revokeToken(String token) {
        tokens.remove(token);
    }

    public String roomOfToken(String token) {
        JsonObject t = token(token);
        return t == null || !t.has("room") ? null : t.get("room").getAsString();
    }
}
