package com.zalrerex.livestreaming.rtmp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native RTMP sender (librtmp behind JNI). open connects to the URL's host and
 * port (1935 by default) and asks to publish the URL's path and query; the platform stand-in's
 * receiver answers OK or NO. write hands one FLV tag over as type (1 byte), timestamp (4) and size
 * (4) followed by the data. Results are those of the native sender: open gives a handle or 0,
 * write 0 or a negative error, close 0.
 */
public final class RtmpClient {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Socket> SOCKETS = new ConcurrentHashMap<>();

    private RtmpClient() {
    }

    public static long open(String url, boolean isPublishMode) {
        try {
            URI uri = new URI(url);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
            socket.setSoTimeout(5000);
            String stream = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            socket.getOutputStream().write(("PUBLISH " + stream + "\n").getBytes(StandardCharsets.UTF_8));
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (!"OK".equals(answer)) {
                socket.close();
                return 0;
            }
            long handle = NEXT.getAndIncrement();
            SOCKETS.put(handle, socket);
            return handle;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int write(long rtmp, byte[] data, int size, int type, int ts) {
        Socket socket = SOCKETS.get(rtmp);
        if (socket == null) {
            return -1;
        }
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte(type);
            out.writeInt(ts);
            out.writeInt(size);
            out.write(data, 0, size);
            out.flush();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int close(long rtmp) {
        Socket socket = SOCKETS.remove(rtmp);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
        return 0;
    }
}
