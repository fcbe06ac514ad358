package com.uzmap.pkg.shell;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import standin.device.CameraDevice;
import standin.platform.PlatformServer;
import standin.tunnel.DordarelTunnel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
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
 * </pre>
 * Every reply prints as one line: {@code <module>.<method> success|error <json>}.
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

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {CameraDevice.class, DordarelTunnel.class}, instrumentedPackages = "dordarel")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private final Map<String, Object> modules = new LinkedHashMap<>();
        private final Map<String, String> missing = new LinkedHashMap<>();
        private Activity activity;
        private long lastTick;

        @Test
        public void run() throws Exception {
            PlatformServer server = PlatformServer.start();
            server.applySettings();
            CameraDevice.install();
            activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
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

        private void shot(String file) throws Exception {
            View root = activity.getWindow().getDecorView();
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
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
