/*
 * Launches MainActivity through AppHost and uses DartSide to check three channels: the share
 * channel's one-shot pending text and its event stream, the identity channel's hashed device id,
 * and the diagnostics channel's persisted failure records. Share intents are built by send with
 * ACTION_SEND, a MIME type and EXTRA_TEXT, and are delivered with controller.newIntent. The
 * diagnostics test clears the static DiagnosticsReporter.instance before it starts and between its
 * two phases, so each phase reads the stored records afresh.
 */
package com.fenbenex.video_harbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import app.download2.DiagnosticsReporter;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import mediahost.MediaHost;
import messenger.MethodCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Shared text, identity and diagnostics through MainActivity's channels. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndDiagnosticsTest {
    private static Intent send(String type, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedTextIsHeldOnceOrSentToTheListener() {
        ActivityController<MainActivity> controller = AppHost.launch(send("text/html", "https://example.org/a"));
        DartSide dart = new DartSide(controller.get());
        // The launching intent is text/html rather than text/plain, so no text is held.
        assertNull(dart.call("video_harbor/share", "getInitialSharedText", null));
        // Each later plain-text intent replaces the held text, while a blank one leaves the last
        // non-blank link, so c is returned once and then null.
        controller.newIntent(send("text/plain", "https://example.org/b"));
        controller.newIntent(send("text/plain", "https://example.org/c"));
        controller.newIntent(send("text/plain", "  "));
        assertEquals("https://example.org/c", dart.call("video_harbor/share", "getInitialSharedText", null));
        assertNull(dart.call("video_harbor/share", "getInitialSharedText", null));

        // Once a listener is attached, shared text goes to the event stream instead of being held.
        // The blank text and the ACTION_VIEW intent are ignored, only e arrives, and nothing is
        // left for getInitialSharedText.
        List<Object> events = dart.listen("video_harbor/shared_text", null);
        controller.newIntent(send("text/plain", " "));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "https://example.org/d"));
        controller.newIntent(send("text/plain", "https://example.org/e"));
        // Events arrive asynchronously, so the test idles until the first one appears, for at most
        // 5 seconds.
        DartSide.idleUntil(() -> !events.isEmpty(), 5_000);
        assertEquals(List.of("https://example.org/e"), events);
        assertNull(dart.call("video_harbor/share", "getInitialSharedText", null));
    }

    @Test
    public void identityHashesThePackageAndAndroidId() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        DartSide dart = new DartSide(activity);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
        // The expected id is the SHA-256 of the prefix, the package name and ANDROID_ID joined by
        // colons, written as 64 lowercase hex digits. Signum 1 keeps the BigInteger positive, and
        // %064x restores leading zeros.
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(("fenbenex-device-v1:" + activity.getPackageName() + ":1a2b3c4d5e6f7a8b").getBytes("UTF-8"));
        Map<?, ?> identity = (Map<?, ?>) dart.call("video_harbor/identity", "getIdentity", null);
        assertEquals(String.format("%064x", new BigInteger(1, digest)), identity.get("id"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, identity.get("name"));

        // A null ANDROID_ID, a blank one and this fixed value must each fail with
        // device_unavailable instead of yielding an id.
        for (String bad : new String[] {null, " ", "9774d56d682e549c"}) {
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, bad);
            try {
                dart.call("video_harbor/identity", "getIdentity", null);
                throw new AssertionError("no error for " + bad);
            } catch (MethodCodec.ChannelError e) {
                assertEquals("device_unavailable", e.code);
            }
        }
        // A method the identity channel does not handle answers with the NOT_IMPLEMENTED marker
        // rather than an error.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("video_harbor/identity", "getSecret", null));
    }

    @Test
    public void parsesAndFinishedDownloadsAreRecordedAndKept() throws Exception {
        DiagnosticsReporter.instance = null; // one store per process: the previous test's app is gone
        File root = java.nio.file.Files.createTempDirectory("media").toFile();
        MediaHost host = new MediaHost(root);
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        DartSide dart = new DartSide(activity);
        // recordParse replies null. Its duration of 1234 comes back later as durationMs.
        assertNull(dart.call("video_harbor/diagnostics", "recordParse",
            Map.of("url", "https://example.org/p", "error", "ExtractorError: no video", "duration", 1234)));
        dart.call("video_harbor/downloads", "configureDownloads", Map.of("wifiOnly", false, "autoResume", true));
        // gone.mp4 does not exist in the served folder, so this download fails and becomes the
        // second record.
        dart.call("video_harbor/downloads", "startDownload", Map.of("taskId", "t1", "webpageUrl", "https://example.org/w",
            "formats", List.of(Map.of("streamType", "combined", "protocol", "https", "resourceUrl", host.baseUrl() + "/gone.mp4"))));
        // Waits up to 30 seconds until both the parse failure and the download failure are
        // recorded.
        DartSide.idleUntil(() -> DiagnosticsReporter.instance.snapshot().get("recordCount").equals(2), 30_000);
        host.close();

        DiagnosticsReporter.instance = null; // a restart: a new store reads what the old one kept
        // After the reset, reading settings makes a new reporter load what the old one kept. The
        // newer record, the download, comes first.
        Map<?, ?> snapshot = (Map<?, ?>) dart.call("video_harbor/diagnostics", "settings", null);
        assertEquals(2, snapshot.get("failureCount"));
        List<?> records = (List<?>) snapshot.get("records");
        Map<?, ?> download = (Map<?, ?>) records.get(0);
        assertEquals("https://example.org/w", download.get("key"));
        assertEquals("download", download.get("stage"));
        assertEquals("CodedIoException: null", download.get("error")); // the engine passes "Class: message"
        Map<?, ?> parse = (Map<?, ?>) records.get(1);
        assertEquals(List.of("https://example.org/p", "parse", "ExtractorError: no video", 1234L),
            List.of(parse.get("key"), parse.get("stage"), parse.get("error"), ((Number) parse.get("durationMs")).longValue()));
    }
}
