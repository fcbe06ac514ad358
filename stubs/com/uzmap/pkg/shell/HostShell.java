package com.uzmap.pkg.shell;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import standin.device.CameraDevice;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.device.PreviewScreen;
import standin.platform.PlatformServer;
import standin.tunnel.DordarelTunnel;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host shell: it plays the part of the hybrid-app host (which cannot be had) under Robolectric.
 * It starts the platform server stand-in and points the SDK's settings at it, opens the host launcher (EntranceActivity)
 * whose content is the host window, creates both plug-in modules by class name as the host does, and calls their jsmethods from lines read on standard input:
 * <pre>
 *   lanvato|dorrobex &lt;method&gt; [json args]   calls jsmethod_&lt;method&gt;
 *   wait &lt;ms&gt;                                lets the main looper run
 *   shot &lt;file.png&gt;                          draws the host window into a PNG
 *   wechat &lt;kind&gt; &lt;json&gt;                     plays WeChat (another app) sending a result to the plug-in
 *   teacher &lt;event|/path&gt; &lt;json&gt;             plays the seed course's teacher in its room: a socket event with any
 *                                            JSON value, or an object's form posted to the platform server with the
 *                                            teacher's access_token;
 *                                            what the students send the teacher prints as "teacher got ..."
 *   drag &lt;x1&gt; &lt;y1&gt; &lt;x2&gt; &lt;y2&gt;                    a finger drawn across the host window (pixels as in a shot)
 * </pre>
 * Every reply prints as one line: {@code <module>.<method> success|error <json>}; a wechat line prints what the
 * plug-in's WeChat activity handed to the host.
 */
public class HostShell {
    static final Map<String, String> MODULES = new LinkedHashMap<>();

    static {
        MODULES.put("lanvato", "com.lanvato.zalrerex.ZalreRexModule");
        MODULES.put("dorrobex", "com.dorrobex.zalrerex.ZalreRexModule");
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A WAV file's length for the player, or null (it cannot be opened) for anything else. */
    static ShadowMediaPlayer.MediaInfo wavInfo(DataSource source) {
        try {
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            File file = new File((String) path.get(source));
            try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                wav.seek(28);
                return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / Integer.reverseBytes(wav.readInt())), 0);
            }
        } catch (Exception e) {
            return null;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {PreviewScreen.PreviewCamera.class, PreviewScreen.class, DordarelTunnel.class}, instrumentedPackages = "dordarel")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private final Map<String, Object> modules = new LinkedHashMap<>();
        private final Map<String, String> missing = new LinkedHashMap<>();
        private final List<JSONObject> miniToAppCalls = new ArrayList<>();
        private Activity activity;
        private ActivityController<EntranceActivity> host;
        private long lastTick;
        private PlatformServer server;
        private Socket teacher;
        private String teacherToken;

        @Test
        public void run() throws Exception {
            server = PlatformServer.start();
            server.applySettings();
            CameraDevice.install();
            // The device's player opens the WAV files that the platform stand-in writes, as long as their headers say.
            ShadowMediaPlayer.setMediaInfoProvider(HostShell::wavInfo);
            host = Robolectric.buildActivity(EntranceActivity.class).setup();
            activity = host.get();
            // The page's listener on the host's WeChat module.
            UzWx.miniToApp = new UZModuleContext(null, (success, ret, err, delete) -> miniToAppCalls.add(ret));
            UZWebView webView = new UZWebView(activity);
            for (Map.Entry<String, String> module : MODULES.entrySet()) {
                try {
                    Class<?> type = Class.forName(module.getValue());
                    modules.put(module.getKey(), type.getConstructor(UZWebView.class).newInstance(webView));
                } catch (ClassNotFoundException e) {
                    missing.put(module.getKey(), module.getValue() + " is not in the build");
                }
            }
            startReader();
            print("host shell ready: " + modules.keySet() + " loaded; platform server at " + server.httpUrl());
            lastTick = System.currentTimeMillis();
            while (true) {
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                tick();
                if (line == null) {
                    continue;
                }
                if (line.equals("\u0004")) {
                    break;
                }
                try {
                    handle(line.trim());
                } catch (Throwable e) {
                    print("shell error: " + e);
                }
                tick();
            }
            if (teacher != null) {
                teacher.disconnect();
            }
            server.stop();
        }

        private void startReader() {
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    System.err.println(e);
                }
                lines.add("\u0004");
            }, "host-shell-stdin");
            reader.setDaemon(true);
            reader.start();
        }

        /** Runs what is due on the main looper, moving its clock on with real time. */
        private void tick() {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastTick)));
            lastTick = now;
        }

        private void handle(String line) throws Exception {
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            }
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "wait":
                    long end = System.currentTimeMillis() + Long.parseLong(parts[1]);
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(10);
                        tick();
                    }
                    return;
                case "shot":
                    shot(parts[1]);
                    return;
                case "wechat":
                    wechat(parts[1], parts.length > 2 ? parts[2] : "{}");
                    return;
                case "drag":
                    drag(line.substring(5).trim().split("\\s+"));
                    return;
                case "teacher":
                    teacher(parts[1], new JSONTokener(parts.length > 2 ? parts[2] : "{}").nextValue());
                    return;
                default:
                    call(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "{}");
            }
        }

        private void call(String name, String method, String args) throws Exception {
            if (missing.containsKey(name)) {
                print(name + "." + method + " error " + new JSONObject().put("msg", missing.get(name)));
                return;
            }
            Object module = modules.get(name);
            if (module == null) {
                print("unknown module " + name + "; use one of " + MODULES.keySet());
                return;
            }
            String label = name + "." + method;
            UZModuleContext context = new UZModuleContext(new JSONObject(args), (success, ret, err, delete) -> {
                JSONObject reply = success ? ret : new JSONObject();
                try {
                    if (!success) {
                        reply.put("ret", ret).put("err", err);
                    }
                } catch (Exception ignored) {
                }
                print(label + (success ? " success " : " error ") + reply);
            });
            Method jsmethod;
            try {
                jsmethod = module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class);
            } catch (NoSuchMethodException e) {
                print(label + " error " + new JSONObject().put("msg", "no such method"));
                return;
            }
            try {
                jsmethod.invoke(module, context);
            } catch (InvocationTargetException e) {
                print(label + " threw " + e.getCause());
            }
        }

        /**
         * Does WeChat's part: builds the OpenSDK message of the kind from the JSON (its fields by name), sends it to the
         * plug-in's entry activity as WeChat does, and prints what the activity handed to the host.
         */
        private void wechat(String kind, String json) throws Exception {
            Object message;
            String entry = ".wxapi.WXEntryActivity";
            try {
                JSONObject fields = new JSONObject(json);
                switch (kind) {
                    case "auth":
                        message = fill(new SendAuth.Resp(), fields);
                        break;
                    case "miniprogram":
                        message = fill(new WXLaunchMiniProgram.Resp(), fields);
                        break;
                    case "show":
                        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
                        show.message = new WXMediaMessage(fill(new WXAppExtendObject(), fields));
                        message = show;
                        break;
                    case "subscribe":
                        // WeChat hands a subscribe result back as a show-message whose messageExt carries the fields.
                        Uri.Builder ext = Uri.parse("weixin://?wx_internal_resptype=subscribemessage").buildUpon();
                        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            ext.appendQueryParameter(key, fields.getString(key));
                        }
                        ShowMessageFromWX.Req subscribe = new ShowMessageFromWX.Req();
                        subscribe.message = new WXMediaMessage();
                        subscribe.message.messageExt = ext.build().toString();
                        message = subscribe;
                        break;
                    case "pay":
                        message = fill(new PayResp(), fields);
                        entry = ".wxapi.WXPayEntryActivity";
                        break;
                    default:
                        print("wechat " + kind + " error unknown kind; use one of [auth, miniprogram, show, subscribe, pay]");
                        return;
                }
            } catch (Exception e) {
                print("wechat " + kind + " error " + e.getMessage());
                return;
            }
            Application app = RuntimeEnvironment.getApplication();
            Bundle bundle = new Bundle();
            if (message instanceof BaseResp) {
                ((BaseResp) message).toBundle(bundle);
            } else {
                ((BaseReq) message).toBundle(bundle);
            }
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = app.getPackageName();
            args.targetClassName = app.getPackageName() + entry;
            args.content = "weixin://sendresp";
            args.bundle = bundle;
            startedActivities(app);
            MMessageActV2.send(app, args);
            Intent intent = startedActivities(app).get(0);
            intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved == null || !resolved.activityInfo.exported) {
                print("wechat " + kind + " error " + args.targetClassName + " is not exported by the manifest");
                return;
            }
            int broadcasts = shadowOf(app).getBroadcastIntents().size();
            miniToAppCalls.clear();
            Activity target = Robolectric.buildActivity(
                    Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            StringBuilder out = new StringBuilder("wechat " + kind + " -> " + target.getClass().getSimpleName() + ":");
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent broadcast : sent.subList(broadcasts, sent.size())) {
                out.append(" broadcast ").append(broadcast.getAction()).append(' ').append(extras(broadcast)).append(';');
            }
            for (JSONObject call : miniToAppCalls) {
                out.append(" UzWx.miniToApp ").append(call).append(';');
            }
            for (Intent started : startedActivities(app)) {
                if (EntranceActivity.class.getName().equals(started.getComponent().getClassName())) {
                    // Single top: the host's launcher, on top again, gets the intent.
                    host.newIntent(started);
                    out.append(" EntranceActivity wx_arguments ").append(host.get().getWxArguments()).append(';');
                } else {
                    out.append(" started ").append(started.getComponent().getClassName()).append(';');
                }
            }
            print(out.append(target.isFinishing() ? " finished" : " not finished").toString());
        }

        /**
         * Does the teacher's part in course 5001's room, as the teacher module's socket and requests do: emits the
         * event with its data (any JSON value) from a teacher's socket (joined on first use) or posts the fields of
         * the JSON object, with the teacher's room token, to the path, and prints the answer.
         */
        private void teacher(String target, Object value) throws Exception {
            String label = "teacher " + target;
            if (teacherToken == null) {
                teacherToken = server.state.issueToken("1001", "teacher", "5001");
            }
            if (target.startsWith("/")) {
                JSONObject fields = (JSONObject) value;
                FormBody.Builder form = new FormBody.Builder().add("access_token", teacherToken);
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    form.add(key, fields.getString(key));
                }
                Request request = new Request.Builder().url(server.httpUrl() + target).post(form.build()).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    print(label + " " + response.body().string());
                }
                return;
            }
            if (teacher == null) {
                IO.Options options = new IO.Options();
                options.forceNew = true;
                options.query = "token=" + teacherToken;
                // over a websocket alone: lines follow each other at once, and a packet sent while polling moves to a
                // websocket can be lost
                options.transports = new String[]{"websocket"};
                teacher = IO.socket(server.socketUrl(), options);
                for (String event : new String[]{"chat:send", "question:ask", "question:reply", "flower:send", "rtc:apply",
                        "rtc:cancel", "rtc:down", "rtc:media", "rtc:respondinvite", "video:whiteboard"}) {
                    teacher.on(event, got -> print("teacher got " + event + " " + (got.length > 0 ? got[0] : "")));
                }
                teacher.connect();
                for (int i = 0; i < 500 && !teacher.connected(); i++) {
                    Thread.sleep(10);
                }
            }
            teacher.emit(target, value, (Ack) answer -> print(label + " " + (answer.length > 0 ? answer[0] : "")));
        }

        /** Moves a finger from the first point to the second in ten steps, as the window's touch events. */
        private void drag(String[] points) {
            float x1 = Float.parseFloat(points[0]), y1 = Float.parseFloat(points[1]);
            float x2 = Float.parseFloat(points[2]), y2 = Float.parseFloat(points[3]);
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action,
                        x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
                tick();
            }
            print("drag " + String.join(" ", points));
        }

        /** Sets the object's public fields named by the JSON keys. */
        private static <T> T fill(T target, JSONObject fields) throws Exception {
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Field field;
                try {
                    field = target.getClass().getField(key);
                } catch (NoSuchFieldException e) {
                    throw new IllegalArgumentException("no field " + key + " in " + target.getClass().getName());
                }
                field.set(target, field.getType() == int.class ? fields.getInt(key)
                        : field.getType() == boolean.class ? fields.getBoolean(key) : fields.getString(key));
            }
            return target;
        }

        /** Takes the intents of the activities started since the last call. */
        private static List<Intent> startedActivities(Application app) {
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(next);
            }
            return started;
        }

        private static JSONObject extras(Intent intent) throws Exception {
            JSONObject extras = new JSONObject();
            Bundle bundle = intent.getExtras();
            for (String key : new TreeSet<>(bundle.keySet())) {
                Object value = bundle.get(key);
                extras.put(key, value == null ? JSONObject.NULL : value);
            }
            return extras;
        }

        /** Measures and lays out the host window at the screen's size. */
        private View layOut() {
            View root = activity.getWindow().getDecorView();
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            return root;
        }

        private void shot(String file) throws Exception {
            View root = layOut();
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("shot " + file + " " + metrics.widthPixels + "x" + metrics.heightPixels);
        }

        private static synchronized void print(String line) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
