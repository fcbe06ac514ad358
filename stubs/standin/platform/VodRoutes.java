/*
 * Serves the recording-upload config and completion form on the PlatformServer, and runs a
 * loopback FTP server and an OSS imitation that write into one temporary root, so an upload
 * through either ends in a file that the notify route can find and list.
 */
package standin.platform;

import static standin.platform.PlatformServer.reply;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the platform's class-recording storage, which cannot be had: the upload config
 * ({@code /cloudlive/vod/upload}, FTP or OSS as the state's "vodUpload.store" says), an FTP server
 * (Apache FtpServer; it takes any user name and password and writes at most
 * "vodUpload.uploadRate" bytes/s), an OSS endpoint (okhttp's MockWebServer) for multipart uploads
 * (initiate, parts, list, complete with the upload callback, abort) that takes the STS tokens it
 * gave for "vodUpload.stsSeconds", and the completion form ({@code /cloudlive/vod/notify}), which
 * lists the stored file in the state's "vods" {id, fileName, md5, size, path}. Files are kept
 * under "vodUpload.root" (FTP in tfcloudlive/, OSS as bucket/key). All on loopback, free ports.
 */
class VodRoutes {
    /** MockWebServer logs each start and stop; kept here so that its level holds. */
    private static final Logger OSS_LOG = Logger.getLogger(MockWebServer.class.getName());
    private final PlatformServer s;
    private final File root;
    private final FtpServer ftp;
    private final int ftpPort;
    private final MockWebServer oss;
    /** live id -> the codes its upload config gave */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** STS security token -> when it expires (ms) */
    private final Map<String, Long> stsTokens = new ConcurrentHashMap<>();

    private VodRoutes(PlatformServer s) throws IOException {
        this.s = s;
        root = Files.createTempDirectory("standin-vod").toFile();
        config().addProperty("root", root.getPath());
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(PlatformServer.freePort());
        ftpPort = listener.getPort();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new AnyUser());
        ftp = factory.createServer();
        try {
            ftp.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
        OSS_LOG.setLevel(Level.WARNING);
        oss = new MockWebServer();
        oss.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return oss(request);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        oss.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    static void install(PlatformServer s) throws IOException {
        VodRoutes vod = new VodRoutes(s);
        s.onStop(() -> {
            vod.ftp.stop();
            try {
                vod.oss.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        s.route("/cloudlive/vod/upload", vod::config);
        s.route("/cloudlive/vod/notify", vod::notify);
    }

    /** The upload server of a live's recording, for a teacher's token; the bean's fields at the top level. */
    private Object config(PlatformServer.Request request) {
        JsonObject token = s.state.token(request.param("token"));
        String liveId = request.param("live_id");
        if (token == null || !"teacher".equals(token.get("role").getAsString())) {
            return reply(10011, "not logged in as a teacher", null);
        }
        String ticket = UUID.randomUUID().toString();
        codes.put(liveId, ticket);
        String notify = s.httpUrl() + "/cloudlive/vod/notify";
        JsonObject bean = reply(0, "", null);
        bean.addProperty("api", notify);
        bean.addProperty("codes", ticket);
        if ("oss".equals(config().get("store").getAsString())) {
            JsonObject callback = new JsonObject();
            callback.addProperty("callbackUrl", notify);
            callback.addProperty("callbackBody", "id=" + liveId + "&act=video&codes=" + ticket
                    + "&bucket=${bucket}&fileName=${object}&liveStatus=stop");
            JsonObject bucket = new JsonObject();
            bucket.addProperty("accessKeyId", "sts-" + token.get("uid").getAsString());
            bucket.addProperty("accessKeySecret", UUID.randomUUID().toString());
            String sts = UUID.randomUUID().toString();
            stsTokens.put(sts, System.currentTimeMillis() + config().get("stsSeconds").getAsLong() * 1000);
            bucket.addProperty("securityToken", sts);
            bucket.addProperty("endpoint", "http://127.0.0.1:" + oss.getPort());
            bucket.addProperty("bucket", "vod");
            bucket.addProperty("dir", "record/");
            bucket.addProperty("callback_base64", Base64.getEncoder().encodeToString(callback.toString().getBytes(StandardCharsets.UTF_8)));
            bean.add("oss", bucket);
        } else {
            bean.addProperty("host", "127.0.0.1");
            bean.addProperty("port", ftpPort);
        }
        return bean;
    }

    private JsonObject config() {
        return s.state.data.getAsJsonObject("vodUpload");
    }

    /** The completion form of an upload: the codes must be the ones given for the live id. */
    private Object notify(PlatformServer.Request request) throws Exception {
        String id = request.param("id");
        if (id == null || !codes.containsKey(id) || !codes.get(id).equals(request.param("codes"))) {
            return reply(10020, "unknown upload", null);
        }
        String bucket = request.param("bucket");
        File file = new File(root, (bucket == null ? "tfcloudlive" : bucket) + "/" + request.param("fileName"));
        if (!file.isFile()) {
            return reply(10021, "no such file", null);
        }
        JsonObject vod = new JsonObject();
        vod.addProperty("id", id);
        vod.addProperty("fileName", request.param("fileName"));
        vod.addProperty("md5", request.param("md5"));
        vod.addProperty("size", file.length());
        vod.addProperty("path", file.getPath());
        synchronized (s.state) {
            s.state.array("vods").add(vod);
        }
        System.out.println("server: recording " + id + " stored, " + file.length() + " bytes");
        return reply(0, "", null);
    }

    /** OSS path style: /bucket/key, with ?uploads, ?partNumber&uploadId or ?uploadId. */
    private MockResponse oss(RecordedRequest request) throws IOException {
        HttpUrl url = request.getRequestUrl();
        String key = URLDecoder.decode(url.encodedPath().substring(1), "UTF-8");
        String uploadId = url.queryParameter("uploadId");
        File parts = new File(root, ".parts/" + uploadId);
        String method = request.getMethod();
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/xml")
                .setHeader("x-oss-request-id", UUID.randomUUID().toString());
        // Only the x-oss-security-token header is checked here; unlike real OSS, the Authorization
        // signature, the access key id and the request date are never verified, so a request
        // signed with any secret is taken.
        Long expiry = stsTokens.get(String.valueOf(request.getHeader("x-oss-security-token")));
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            return response.setResponseCode(403).setBody("<Error><Code>InvalidSecurityToken</Code><Message>the security token expired</Message></Error>");
        } else if (method.equals("POST") && url.queryParameterNames().contains("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            new File(root, ".parts/" + id).mkdirs();
            return response.setBody("<InitiateMultipartUploadResult><Key>" + key + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId == null) {
            return response.setResponseCode(400).setBody("<Error><Code>InvalidRequest</Code><Message>not supported here</Message></Error>");
        } else if (!parts.isDirectory()) {
            return response.setResponseCode(404).setBody("<Error><Code>NoSuchUpload</Code><Message>no such upload</Message></Error>");
        } else if (method.equals("PUT")) {
            // Unlike OSS, which rejects completion when a part other than the last is under 100
            // KB, part sizes are never checked here.
            File part = new File(parts, url.queryParameter("partNumber"));
            try (OutputStream out = Files.newOutputStream(part.toPath())) {
                request.getBody().writeTo(out);
            }
            return response.setHeader("ETag", etag(part));
        } else if (method.equals("GET")) {
            StringBuilder list = new StringBuilder("<ListPartsResult><UploadId>" + uploadId + "</UploadId>");
            for (File part : sorted(parts)) {
                list.append("<Part><PartNumber>").append(part.getName()).append("</PartNumber><ETag>").append(etag(part))
                        .append("</ETag><Size>").append(part.length()).append("</Size></Part>");
            }
            return response.setBody(list.append("</ListPartsResult>").toString());
        } else if (method.equals("POST")) {
            // Unlike OSS, which joins only the parts listed in the completion request body, this
            // ignores the body and joins every stored part in part-number order, so a part the
            // client left out still ends up in the object.
            File object = new File(root, key);
            object.getParentFile().mkdirs();
            try (OutputStream out = Files.newOutputStream(object.toPath())) {
                for (File part : sorted(parts)) {
                    Files.copy(part.toPath(), out);
                }
            }
            delete(parts);
            String callback = request.getHeader("x-oss-callback");
            if (callback == null) {
                // The ETag here is the MD5 of the whole object, while real OSS gives a multipart
                // object an ETag that is not its content MD5.
                return response.setBody("<CompleteMultipartUploadResult><Key>" + key + "</Key><ETag>" + etag(object) + "</ETag></CompleteMultipartUploadResult>");
            }
            return response.setHeader("Content-Type", "application/json").setBody(callback(callback, key, object));
        }
        // DELETE: the upload is aborted.
        delete(parts);
        return response.setResponseCode(204);
    }

    /** Posts the callback body, its ${bucket}, ${object} and ${size} filled in, and answers its reply. */
    private static String callback(String header, String key, File object) throws IOException {
        JsonObject callback = JsonParser.parseString(new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8)).getAsJsonObject();
        int slash = key.indexOf('/');
        String form = callback.get("callbackBody").getAsString()
                .replace("${bucket}", key.substring(0, slash))
                .replace("${object}", key.substring(slash + 1))
                .replace("${size}", String.valueOf(object.length()));
        // Real OSS sends its callback with an authorization header and a public key URL to check
        // it by; this posts the form without them.
        HttpURLConnection connection = (HttpURLConnection) new URL(callback.get("callbackUrl").getAsString()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return PlatformServer.readAll(in);
        }
    }

    private static File[] sorted(File parts) {
        File[] files = parts.listFiles();
        Arrays.sort(files, (a, b) -> Integer.parseInt(a.getName()) - Integer.parseInt(b.getName()));
        return files;
    }

    private static String etag(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    /** Takes any user name and password; each user writes in the storage root at the configured rate. */
    private class AnyUser implements UserManager {
        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            if (!(authentication instanceof UsernamePasswordAuthentication)) {
                throw new AuthenticationFailedException("user name and password only");
            }
            BaseUser user = new BaseUser();
            user.setName(((UsernamePasswordAuthentication) authentication).getUsername());
            user.setHomeDirectory(root.getPath());
            user.setAuthorities(Arrays.asList(new WritePermission(), new TransferRatePermission(0, config().get("uploadRate").getAsInt())));
            return user;
        }

        @Override
        public User getUserByName(String name) {
            return null;
        }

        @Override
        public String[] getAllUserNames() {
            return new String[0];
        }

        @Override
        public void delete(String name) {
        }

        @Override
        public void save(User user) {
        }

        @Override
        public boolean doesExist(String name) {
            return false;
        }

        @Override
        public String getAdminName() {
            return "admin";
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }
}
