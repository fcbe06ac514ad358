/*
 * Relays raw bytes between each accepted socket and a new socket to the remote address, with no
 * encryption, compression or multiplexing, unlike kcptun.
 */
package standin.tunnel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native (Go) KCP tunnel library behind the dordarel bindings, under Robolectric
 * (a shadow of dordarel.Dordarel; give it in @Config's shadows with instrumentedPackages
 * "dordarel"). setConfigJson takes the kcptun client config; run listens on its localaddr and
 * carries each connection to its remoteaddr (over TCP here, not KCP), reporting on standard
 * output, until shutdown.
 */
@Implements(className = "dordarel.Dordarel", isInAndroidSdk = false)
public class DordarelTunnel {
    private static volatile String configJson;
    private static volatile ServerSocket listener;
    private static final List<Socket> SOCKETS = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static void setConfigJson(String v) {
        configJson = v;
    }

    @Implementation
    protected static void run() {
        // Only localaddr and remoteaddr are read; kcptun's key, crypt, mode and other fields have
        // no effect here.
        JsonObject config = JsonParser.parseString(configJson).getAsJsonObject();
        String[] local = config.get("localaddr").getAsString().split(":");
        final String[] remote = config.get("remoteaddr").getAsString().split(":");
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(local[0], Integer.parseInt(local[1])));
            listener = server;
            System.out.println("kcp tunnel " + config.get("localaddr").getAsString() + " -> " + config.get("remoteaddr").getAsString());
            while (true) {
                Socket in = server.accept();
                Socket out = new Socket(remote[0], Integer.parseInt(remote[1]));
                SOCKETS.add(in);
                SOCKETS.add(out);
                pump(in, out);
                pump(out, in);
            }
        } catch (IOException e) {
            System.out.println("kcp tunnel stopped: " + e.getMessage());
        }
    }

    @Implementation
    protected static void shutdown() {
        ServerSocket server = listener;
        listener = null;
        try {
            if (server != null) {
                server.close();
            }
            for (Socket socket : SOCKETS) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        SOCKETS.clear();
    }

    private static void pump(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
            }
        }, "kcp-pump");
        thread.setDaemon(true);
        thread.start();
    }
}
