package com.fenbenex.video_harbor;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import mediahost.MediaHost;
import mediahost.UpdateServer;

import messenger.MethodCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android does (MainActivity under Robolectric) and plays the Dart side from a script file,
 * one command a line, printing every reply and event:
 *   call CHANNEL METHOD [JSON]   listen CHANNEL   share TEXT   wait MILLIS   serve FOLDER   # comment
 * After "serve", $BASE in later lines is the served folder's base URL.
 * "pick FILE" answers the save-as picker that the next call opens with a content URI whose output goes to FILE.
 * "update-server" (before the app starts) serves a made-up APK as version 2 of the app (installed: 1) from the update
 * server stand-in, sets the platform's part (debuggable app, signers, the APK's archive info); then $BASE is its URL
 * (check endpoint $BASE/v1/app-updates/check) and $KEY its public key as PEM, escaped for a JSON string.
 * The activity is launched before the first command that is not a share; shares before it are the launch intent.
 */
public final class Example {
    public static void main(String[] args) {
        // JUnitCore builds Run itself, so the script path reaches it through a system property
        // rather than a constructor argument.
        System.setProperty("script", args[0]);
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        // The exit status is 0 only when every test passed; any failure's trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static String show(Object value) {
        if (value instanceof MethodCodec.ChannelError) {
            MethodCodec.ChannelError error = (MethodCodec.ChannelError) value;
            return "error " + error.code + ": " + error.getMessage();
        }
        // Maps and collections become JSONObject or JSONArray and print as JSON; anything else
        // prints through String.valueOf, so strings appear unquoted.
        Object json = JSONObject.wrap(value);
        return json instanceof JSONObject || json instanceof JSONArray ? json.toString() : String.valueOf(value);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        private ActivityController<MainActivity> controller;
        private Intent launch = new Intent(Intent.ACTION_MAIN);
        private DartSide dart;
        /**
         * Left as the literal placeholder until "serve" or "update-server" sets it, so earlier
         * lines keep "$BASE" unchanged.
         */
        private String base = "$BASE";
        private String key = "$KEY";

        @Test
        public void run() throws Exception {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
                // Placeholders are replaced before the comment check and the echo, so the echoed
                // line shows the real URL and key.
                line = line.trim().replace("$BASE", base);
                line = line.replace("$KEY", key);
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Only the first run of whitespace splits, so the rest keeps its inner spaces
                // (share text, JSON arguments).
                String[] words = line.split("\\s+", 2);
                String rest = words.length > 1 ? words[1] : "";
                System.out.println("> " + line);
                if (words[0].equals("serve")) {
                    // Each serve replaces base; later lines see only the most recent folder. It
                    // does not launch the activity.
                    base = new MediaHost(new java.io.File(rest)).baseUrl();
                    System.out.println("serving " + rest + " at " + base);
                    continue;
                }
                if (words[0].equals("update-server")) {
                    UpdateServer server = new UpdateServer(Files.createTempDirectory("update").toFile());
                    // 256 KiB from a fixed seed, so the APK bytes are the same on every run.
                    byte[] apk = new byte[256 * 1024];
                    new java.util.Random(2).nextBytes(apk);
                    Files.write(new java.io.File(server.root, "app-2.apk").toPath(), apk);
                    server.payload = server.release(UpdateTest.PKG, "app-2.apk", 2, UpdateTest.CERT, 1);
                    UpdateTest.platform(server.payload, UpdateTest.CERT);
                    base = server.baseUrl();
                    // Newlines become backslash-n so $KEY can sit inside a JSON string literal on
                    // a call line.
                    key = server.publicKeyPem().replace("\n", "\\n");
                    System.out.println("update server at " + base + ", release " + server.payload.getJSONObject("release"));
                    continue;
                }
                if (words[0].equals("share")) {
                    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest);
                    // Before launch the last share becomes the launch intent; after launch, shares
                    // arrive as new intents.
                    if (controller == null) launch = intent;
                    else controller.newIntent(intent);
                    continue;
                }
                // The first command that is not serve, update-server or share launches the
                // activity, pick included.
                if (controller == null) {
                    // A device has an ANDROID_ID (getIdentity hashes it); Robolectric's has none.
                    android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID, "5f3c1e9a7b2d4c60");
                    controller = AppHost.launch(launch);
                    dart = new DartSide(controller.get());
                }
                switch (words[0]) {
                    case "call": {
                        // At most three parts: channel, method, and the JSON, which may itself
                        // contain spaces.
                        String[] parts = rest.split("\\s+", 3);
                        // Without JSON the call is made with null arguments.
                        Object arguments = parts.length > 2 ? toPlain(new JSONTokener(parts[2]).nextValue()) : null;
                        Object reply;
                        try {
                            reply = dart.call(parts[0], parts[1], arguments);
                        } catch (MethodCodec.ChannelError e) {
                            reply = e;
                        }
                        System.out.println("reply " + show(reply));
                        break;
                    }
                    case "listen":
                        dart.listen(rest, event -> System.out.println("event " + rest + " " + show(event)));
                        break;
                    case "wait": {
                        // Idles the main looper until the wall clock passes the end; the timeout
                        // adds 60 s of slack. A non-numeric value throws.
                        long end = System.currentTimeMillis() + Long.parseLong(rest);
                        DartSide.idleUntil(() -> System.currentTimeMillis() >= end, Long.parseLong(rest) + 60_000);
                        break;
                    }
                    case "pick": {
                        // The save-as picker is answered (on the main looper, while the next call waits) with a
                        // content URI whose output stream writes FILE.
                        java.io.File file = new java.io.File(rest).getAbsoluteFile();
                        file.getParentFile().mkdirs();
                        // Same document URI form as a picker would return; for clip.mp4 the
                        // encoded part is primary%3Aclip.mp4.
                        android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/"
                            + android.net.Uri.encode("primary:" + file.getName()));
                        org.robolectric.Shadows.shadowOf(controller.get().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                            try {
                                return new java.io.FileOutputStream(file);
                            } catch (java.io.IOException e) {
                                throw new java.io.UncheckedIOException(e);
                            }
                        });
                        org.robolectric.shadows.ShadowActivity activity = org.robolectric.Shadows.shadowOf(controller.get());
                        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
                        java.util.concurrent.atomic.AtomicBoolean answered = new java.util.concurrent.atomic.AtomicBoolean();
                        // The picker opens only once the next call runs, so this thread keeps
                        // posting a check to the main looper every 20 ms. The activity shadow is
                        // then read on the main looper.
                        Thread poll = new Thread(() -> {
                            while (!answered.get()) {
                                main.post(() -> {
                                    org.robolectric.shadows.ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
                                    // getAndSet keeps a second queued check from answering the
                                    // same or a later picker; the loop stops once one is answered.
                                    if (picker == null || answered.getAndSet(true)) return;
                                    System.out.println("picked " + uri + " -> " + file);
                                    activity.receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
                                });
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                        });
                        // Daemon, so an unanswered pick never keeps the JVM alive.
                        poll.setDaemon(true);
                        poll.start();
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown command: " + line);
                }
            }
            // The lifecycle is torn down only if some command launched the activity.
            if (controller != null) controller.pause().stop().destroy();
        }
    }

    /** JSON from the script as the codec's plain values: maps, lists, strings, numbers, booleans, null. */
    static Object toPlain(Object json) throws Exception {
        // Recursive; JSONObject.NULL becomes null at any depth. Key order is not kept, and numbers
        // keep the type the tokener parsed.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toPlain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new java.util.ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toPlain(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
