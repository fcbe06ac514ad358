package standin.platform;

import static standin.platform.PlatformServer.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the platform's document service under /cloudlive/doc/. It stores the files a
 * teacher posts (keyed by their MD5, so a file it holds is not sent again), converts each office
 * document into page images, one page after the other on a thread of its own, lists the converted
 * documents of a course's teacher by file type (1 image, 2 office document) with their page URLs,
 * and serves the stored files and the page images under /docs.com/, each document's pages in a
 * folder of its own, whose GET answers the pages. A PDF has a page for each page object, another
 * document one for each 32 KB begun; one without pages fails to convert. An image is its own
 * single page. The seed "documents" are converted, with their "pictures" pages.
 */
class DocumentRoutes {
    static final String PREFIX = "/cloudlive/doc/";
    static final String FILES = "/docs.com/";
    /** Each document's own folder, FOLDERS + id. */
    static final String FOLDERS = FILES + "doc/";
    /** Conversion status as the progress reply gives it. */
    static final int CONVERTING = 1, SUCCESS = 2, ERROR = -1;
    private static final int PAGE_BYTES = 32 * 1024;
    private static final long MILLIS_PER_PAGE = 200;
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern FILE_PART = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"");

    static void install(final PlatformServer s) throws IOException {
        // "file/<id>.<ext>" and "doc/<id>/<n>_1.jpg" -> content
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        // upload ticket -> {owner, folder}
        final Map<String, JsonObject> tickets = new ConcurrentHashMap<>();
        final ExecutorService converter = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "doc-converter");
            thread.setDaemon(true);
            return thread;
        });
        for (JsonElement element : s.state.array("documents")) {
            JsonObject doc = element.getAsJsonObject();
            int pages = doc.get("pictures").getAsInt();
            doc.addProperty("type", 2);
            doc.addProperty("pages", pages);
            doc.addProperty("done", pages);
            doc.addProperty("status", SUCCESS);
            for (int n = 1; n <= pages; n++) {
                files.put(page(doc, n), render(doc.get("id").getAsString(), n));
            }
        }
        s.route(PREFIX + "list", request -> {
            JsonObject course = CourseRoutes.course(s, CourseRoutes.userOf(s, request.param("token")), request.param("course_id"));
            if (course == null) {
                return reply(10013, "no such course", null);
            }
            JsonArray list = new JsonArray();
            synchronized (s.state) {
                for (JsonElement element : s.state.array("documents")) {
                    JsonObject doc = element.getAsJsonObject();
                    if (doc.get("owner").equals(course.get("teacher")) && doc.get("type").getAsString().equals(request.param("type"))
                            && doc.get("status").getAsInt() == SUCCESS) {
                        JsonObject item = new JsonObject();
                        item.add("id", doc.get("id"));
                        item.add("title", doc.get("title"));
                        item.add("pages", doc.get("pages"));
                        list.add(item);
                    }
                }
            }
            return reply(0, "", list);
        });
        s.route(PREFIX + "detail", request -> {
            JsonObject doc = ownDoc(s, request.param("token"), request.param("id"));
            if (doc == null || doc.get("status").getAsInt() != SUCCESS) {
                return reply(10020, "no such document", null);
            }
            JsonObject data = new JsonObject();
            data.add("id", doc.get("id"));
            data.add("pictures", pictures(s, doc));
            return reply(0, "", data);
        });
        s.route(PREFIX + "uploadurl", request -> {
            JsonObject user = CourseRoutes.userOf(s, request.param("token"));
            if (user == null) {
                return reply(10011, "not logged in", null);
            }
            String ticket = UUID.randomUUID().toString();
            JsonObject upload = new JsonObject();
            upload.add("owner", user.get("uid"));
            upload.addProperty("folder", request.param("folder_id"));
            tickets.put(ticket, upload);
            JsonObject held = new JsonObject();
            synchronized (s.state) {
                for (String md5 : request.param("md5s").split(",")) {
                    for (JsonElement element : s.state.array("documents")) {
                        JsonObject doc = element.getAsJsonObject();
                        if (doc.get("owner").equals(user.get("uid")) && doc.has("key") && doc.get("key").getAsString().equals(md5)) {
                            held.add(md5, entry(s, doc));
                        }
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("post_url", s.httpUrl() + PREFIX + "upload?ticket=" + ticket);
            data.add("urlMap", held);
            return reply(0, "", data);
        });
        s.route(PREFIX + "upload", request -> {
            JsonObject upload = tickets.get(String.valueOf(request.param("ticket")));
            Map.Entry<String, byte[]> file = filePart(request);
            if (upload == null || file == null) {
                return reply(10021, upload == null ? "bad upload ticket" : "no file", null);
            }
            String name = file.getKey();
            byte[] content = file.getValue();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            boolean image = ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg");
            final JsonObject doc = new JsonObject();
            synchronized (s.state) {
                int id = 0;
                for (JsonElement element : s.state.array("documents")) {
                    id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
                }
                doc.addProperty("id", String.valueOf(id + 1));
                doc.add("owner", upload.get("owner"));
                doc.add("folder", upload.get("folder"));
                doc.addProperty("title", name);
                doc.addProperty("key", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))));
                doc.addProperty("ext", ext);
                doc.addProperty("type", image ? 1 : 2);
                doc.addProperty("pages", image ? 1 : pageCount(ext, content));
                doc.addProperty("done", image ? 1 : 0);
                doc.addProperty("status", image ? SUCCESS : CONVERTING);
                s.state.array("documents").add(doc);
            }
            files.put("file/" + doc.get("id").getAsString() + "." + ext, content);
            if (image) {
                files.put(page(doc, 1), content);
            } else {
                converter.submit(() -> convert(s, doc, files));
            }
            return reply(0, "", entry(s, doc));
        });
        s.route(PREFIX + "progress", request -> {
            JsonObject doc = ownDoc(s, request.param("token"), String.valueOf(request.param("ids")).split(",")[0]);
            if (doc == null) {
                return reply(10020, "no such document", null);
            }
            JsonObject status = new JsonObject();
            JsonObject data = new JsonObject();
            synchronized (s.state) {
                int pages = doc.get("pages").getAsInt();
                status.add("status", doc.get("status"));
                data.addProperty("percent", pages == 0 ? 0 : doc.get("done").getAsInt() * 100.0 / pages);
            }
            data.add("data", status);
            return reply(0, "", data);
        });
        PlatformServer.Route serveFile = request -> {
            byte[] content = files.get(request.path.substring(FILES.length()));
            if (content == null) {
                throw new IllegalArgumentException("no file " + request.path);
            }
            return content;
        };
        s.route(FILES + "file/", serveFile);
        // a document's folder: its page pictures, and itself (with or without the last '/') its pages
        s.route(FOLDERS, request -> {
            String[] path = request.path.substring(FOLDERS.length()).split("/");
            if (path.length > 1) {
                return serveFile.handle(request);
            }
            JsonObject doc = s.state.find("documents", "id", path[0]);
            if (doc == null || doc.get("status").getAsInt() != SUCCESS) {
                return reply(10020, "no such document", null);
            }
            JsonObject reply = reply(0, "", pictures(s, doc));
            reply.add("docId", doc.get("id"));
            return reply;
        });
    }

    /** The document's pages as the SDK reads them: each its picture URLs, thumbnails and title. */
    private static JsonArray pictures(PlatformServer s, JsonObject doc) {
        JsonArray pictures = new JsonArray();
        for (int n = 1; n <= doc.get("pages").getAsInt(); n++) {
            JsonArray urls = new JsonArray();
            urls.add(s.httpUrl() + FILES + page(doc, n));
            JsonObject picture = new JsonObject();
            picture.add("urls", urls);
            picture.add("thumbnailUrls", urls);
            picture.addProperty("title", doc.get("title").getAsString() + " " + n);
            pictures.add(picture);
        }
        return pictures;
    }

    /** Makes the pages one after the other; the document then is converted, or failed without pages. */
    private static void convert(PlatformServer s, JsonObject doc, Map<String, byte[]> files) {
        int pages = doc.get("pages").getAsInt();
        try {
            for (int n = 1; n <= pages; n++) {
                Thread.sleep(MILLIS_PER_PAGE);
                files.put(page(doc, n), render(doc.get("key").getAsString(), n));
                synchronized (s.state) {
                    doc.addProperty("done", n);
                }
            }
        } catch (InterruptedException | IOException e) {
            pages = 0;
        }
        synchronized (s.state) {
            doc.addProperty("status", pages == 0 ? ERROR : SUCCESS);
        }
    }

    static int pageCount(String ext, byte[] content) {
        if (ext.equals("pdf")) {
            Matcher matcher = PDF_PAGE.matcher(new String(content, StandardCharsets.ISO_8859_1));
            int pages = 0;
            while (matcher.find()) {
                pages++;
            }
            return pages;
        }
        return (content.length + PAGE_BYTES - 1) / PAGE_BYTES;
    }

    /** A page image: a solid colour that the document's seed picks, with a white bar per page number. */
    private static byte[] render(String seed, int n) throws IOException {
        // Unlike the platform's converted pages, no page shows anything of the document it stands
        // for, and the same seed and page number always give the same picture.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(((seed + "/" + n).hashCode() & 0x7f7f7f) | 0x202020));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        for (int i = 0; i < n; i++) {
            g.fillRect(20, 20 + (i % 12) * 16, 280, 8);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Named as a page command's picture: page and step; the content stays the PNG rendered. */
    private static String page(JsonObject doc, int n) {
        return "doc/" + doc.get("id").getAsString() + "/" + n + "_1.jpg";
    }

    /** The server's entry of a stored file: {id, key, origin}. */
    private static JsonObject entry(PlatformServer s, JsonObject doc) {
        JsonObject entry = new JsonObject();
        entry.add("id", doc.get("id"));
        entry.add("key", doc.get("key"));
        entry.addProperty("origin", s.httpUrl() + FILES + "file/" + doc.get("id").getAsString() + "." + doc.get("ext").getAsString());
        return entry;
    }

    /** The token's user's document with that id, or null. */
    private static JsonObject ownDoc(PlatformServer s, String token, String id) {
        JsonObject user = CourseRoutes.userOf(s, token);
        JsonObject doc = id == null ? null : s.state.find("documents", "id", id);
        return user == null || doc == null || !doc.get("owner").equals(user.get("uid")) ? null : doc;
    }

    /** The part "file" of a multipart form: its file name and content, or null. */
    private static Map.Entry<String, byte[]> filePart(PlatformServer.Request request) {
        String type = request.headers.get("content-type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(request.raw, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher matcher = FILE_PART.matcher(head < 0 ? "" : part.substring(0, head));
            if (matcher.find()) {
                String name = new String(matcher.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                return new AbstractMap.SimpleEntry<>(name, content);
            }
        }
        return null;
    }
}
