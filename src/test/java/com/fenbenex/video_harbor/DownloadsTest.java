/*
 * Drives the downloads channel end to end under Robolectric. setUp serves a seeded 1,200,000-byte
 * clip and an HTML page from a temporary folder through a MediaHost that can slow its body,
 * launches MainActivity and wraps it in a DartSide. Each test calls methods on the downloads
 * channel. It finds tasks through listTasks with task() and await(), which poll until a state
 * appears. It then checks the exported bytes, the request lines the host logged, and the task
 * folders. delayMs can be changed mid-test to keep a transfer running long enough to pause or
 * cancel it.
 */
package com.fenbenex.video_harbor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;


import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mediahost.MediaHost;

import messenger.MethodCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class DownloadsTest {
    private static final String CH = "video_harbor/downloads";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled from Random(5), so every run serves the same bytes; tests compare exported files to
     * this array byte for byte.
     */
    private final byte[] clip = new byte[1_200_000];
    /**
     * Volatile because the response stream reads it on each write while a test changes it
     * mid-transfer; 0 makes Thread.sleep return at once.
     */
    private volatile long delayMs;
    private MediaHost host;
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        new Random(5).nextBytes(clip);
        Files.write(folder.newFile("clip.mp4").toPath(), clip);
        // Served so the "html" task in the failure test gets an HTML body and fails with
        // "text/html" in its error message.
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        // Slows the body (when delayMs is set) so a transfer can be paused or cancelled mid-way.
        host = new MediaHost(folder.getRoot()) {
            @Override
            protected void serveFile(HttpExchange ex, File file, String range, String ifRange) throws IOException {
                // Replaces the response stream before super.serveFile writes, so every chunk of
                // the body, ranged or not, goes out first and then waits delayMs.
                ex.setStreams(null, new FilterOutputStream(ex.getResponseBody()) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException e) {
                            // An interrupt ends the body with an IOException instead of finishing
                            // the write.
                            throw new IOException(e);
                        }
                    }
                });
                super.serveFile(ex, file, range, ifRange);
            }
        };
        // AppHost.launch installs the key store, clears FileProvider's root cache, connects Wi-Fi
        // and runs the activity setup, so this is the only network state unless a test switches
        // it.
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        dart = new DartSide(activity);
    }

    private void configure(boolean wifiOnly) {
        // autoResume is always true here; only wifiOnly varies, and a successful reply is null.
        assertNull(dart.call(CH, "configureDownloads", map("wifiOnly", wifiOnly, "autoResume", true)));
    }

    @After
    public void tearDown() {
        // Closes the host so its listener and files do not outlive the temporary folder.
        host.close();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads key/value pairs; an odd count throws on pairs[i + 1], and a repeated key keeps the
        // last value, which is how format's extras override defaults.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private Map<String, Object> format(String type, String path, Object... extra) {
        // For example format("audioOnly", "/song.m4a") gives formatId "f-audioOnly", container
        // "m4a" and videoCodec "none"; every other type gets "mp4" and "avc1.64001F", and the URL
        // always points at the local host.
        Map<String, Object> format = map("formatId", "f-" + type, "streamType", type, "protocol", "https",
            "container", type.equals("audioOnly") ? "m4a" : "mp4", "resourceUrl", host.baseUrl() + path,
            "videoCodec", type.equals("audioOnly") ? "none" : "avc1.64001F", "audioCodec", "mp4a.40.2");
        format.putAll(map(extra));
        return format;
    }

    private Map<String, Object> start(String id, Object... formats) {
        // Returns the channel's reply map, whose "state" some tests check right away.
        return (Map<String, Object>) dart.call(CH, "startDownload",
            map("taskId", id, "title", "Clip " + id, "webpageUrl", "https://example.org/" + id, "formats", List.of(formats)));
    }

    private Map<String, Object> task(String id) {
        // Each call fetches a fresh listTasks reply; the result is null when no task has the id.
        for (Object info : (List<Object>) dart.call(CH, "listTasks", null)) {
            if (((Map<String, Object>) info).get("taskId").equals(id)) return (Map<String, Object>) info;
        }
        return null;
    }

    private Map<String, Object> await(String id, String state) {
        try {
            // On timeout the AssertionError is rethrown with the task's latest map, so the failure
            // shows the state actually reached.
            DartSide.idleUntil(() -> task(id) != null && state.equals(task(id).get("state")), 30_000);
        } catch (AssertionError e) {
            throw new AssertionError(state + " expected: " + task(id), e);
        }
        // Fetches once more, so the returned map can be newer than the one that met the condition.
        return task(id);
    }

    private long bytes(String id) {
        // Throws NullPointerException if the task is not listed.
        return ((Number) task(id).get("downloadedBytes")).longValue();
    }

    private Map<String, Object> call(String method, String id) {
        return (Map<String, Object>) dart.call(CH, method, map("taskId", id));
    }

    private File taskDir(String id) {
        // The per-task working folder; cancel and delete tests expect it to disappear.
        return new File(activity.getFilesDir(), "download_tasks/" + id);
    }

    private void assertFails(String method, Object args) {
        try {
            // fail() throws an AssertionError, which this catch does not take, so a method that
            // answers instead of erring fails the test.
            fail(method + " answered " + dart.call(CH, method, args));
        } catch (MethodCodec.ChannelError e) {
            // Any ChannelError with another code fails here, with the server's message as the
            // description.
            assertEquals(e.getMessage(), "INVALID_DOWNLOAD_REQUEST", e.code);
        }
    }

    /** Deletes once the worker has freed the task's slot (just after its last state change). */
    private void delete(Object... args) {
        DartSide.idleUntil(() -> {
            try {
                // A null reply means the task was deleted, and polling stops.
                return dart.call(CH, "deleteTask", map(args)) == null;
            } catch (MethodCodec.ChannelError e) {
                // Only this refusal message means "try again"; any other ChannelError message
                // fails the assertion inside the poll.
                assertEquals("任务正在停止，请稍后再删除。", e.getMessage());
                return false;
            }
        }, 30_000);
    }

    private File exported(Map<String, Object> info) {
        String uri = (String) info.get("destinationUri");
        String prefix = "content://com.fenbenex.video_harbor.files/downloaded_videos/";
        // The URI must be a content URI under the downloaded_videos root of the provider.
        assertTrue(uri, uri.startsWith(prefix));
        // Maps the URI's last segment to the file in the app's folder under the external Movies
        // directory, so tests can read the exported bytes.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "FenbeNex/" + Uri.parse(uri).getLastPathSegment());
    }

    @Test
    public void configureMakesTheManagerReadyAndReconciles() {
        // On cellular and before configure, a new task starts paused with reason "initializing".
        AppHost.network(false);
        assertEquals("paused", start("w", format("combined", "/clip.mp4")).get("state"));
        assertEquals("initializing", task("w").get("pauseReason"));
        configure(true);
        // wifiOnly on cellular changes the reason to "wifi"; dropping the Wi-Fi requirement lets
        // the same task finish.
        assertEquals("wifi", task("w").get("pauseReason"));
        configure(false);
        await("w", "completed");
    }

    @Test
    public void directDownloadReportsProgressAndExportsTheServedBytes() throws Exception {
        configure(false);
        // 10 ms after each write makes it very likely that at least one progress event falls
        // strictly between 0 and the full size.
        delayMs = 10;
        List<Object> events = dart.listen("video_harbor/download_events", null);
        start("a", format("combined", "/clip.mp4"));
        Map<String, Object> info = await("a", "completed");
        assertEquals("queued", ((Map<String, Object>) events.get(0)).get("state"));
        assertTrue(events.stream().map(e -> ((Map<String, Object>) e).get("downloadedBytes"))
            .anyMatch(n -> ((Number) n).longValue() > 0 && ((Number) n).longValue() < clip.length));
        assertEquals("video", info.get("mediaKind"));
        assertEquals("video/mp4", info.get("mimeType"));
        // The summary is derived from the format's avc1 and mp4a codec strings.
        assertEquals("H.264 · AAC", info.get("codecSummary"));
        assertEquals(clip.length, ((Number) info.get("totalBytes")).intValue());
        assertEquals(clip.length, ((Number) info.get("downloadedBytes")).intValue());
        assertArrayEquals(clip, Files.readAllBytes(exported(info).toPath()));
    }

    @Test
    public void chunkedAudioDownloadAsksForRangesInsideTheChunkSize() throws Exception {
        configure(false);
        Files.write(folder.newFile("song.m4a").toPath(), clip);
        // The extra field sets a 300,000-byte chunk size for the 1,200,000-byte file.
        start("c", format("audioOnly", "/song.m4a", "httpChunkSizeBytes", 300_000));
        Map<String, Object> info = await("c", "completed");
        assertEquals("audio/mp4", info.get("mimeType"));
        assertEquals("AAC", info.get("codecSummary"));
        assertArrayEquals(clip, Files.readAllBytes(exported(info).toPath()));
        // At least five ranged requests were made for the file.
        assertTrue(host.requests.size() >= 5);
        for (String request : host.requests) {
            // The regex takes the start and end numbers from a line like "GET /song.m4a
            // range=bytes=0-299999 ..."; end minus start below 300,000 keeps each inclusive range
            // at most 300,000 bytes.
            String[] range = request.replaceAll(".*range=bytes=(\\d+)-(\\d+) .*", "$1 $2").split(" ");
            assertTrue(request, Long.parseLong(range[1]) - Long.parseLong(range[0]) < 300_000);
        }
    }

    @Test
    public void pauseKeepsThePartAndResumeUsesRangeAndIfRange() throws Exception {
        configure(false);
        // 40 ms per write keeps the transfer running long enough to pause it after the first bytes
        // arrive.
        delayMs = 40;
        start("p", format("combined", "/clip.mp4"));
        DartSide.idleUntil(() -> bytes("p") > 0, 30_000);
        assertEquals("paused", call("pauseTask", "p").get("state"));
        assertEquals("manual", task("p").get("pauseReason"));
        assertEquals("queued", call("resumeTask", "p").get("state"));
        DartSide.idleUntil(() -> host.requests.size() == 2 && bytes("p") > 0, 30_000);
        // The second request resumes from a non-zero offset with an open end and carries a quoted
        // If-Range validator.
        assertTrue(host.requests.get(1), host.requests.get(1).matches("GET /clip.mp4 range=bytes=[1-9]\\d*- if-range=\".+\""));
        // A server that ignores the range answers 200 with the whole file: the code starts again from zero.
        host.ignoreRanges = true;
        call("pauseTask", "p");
        delayMs = 0;
        call("resumeTask", "p");
        Map<String, Object> info = await("p", "completed");
        // The third request still asked for a range; the file matching the clip shows that the 200
        // reply's whole body replaced the partial data instead of being appended.
        assertTrue(host.requests.get(2), host.requests.get(2).contains("range=bytes="));
        assertArrayEquals(clip, Files.readAllBytes(exported(info).toPath()));
    }

    @Test
    public void cancelStopsRunningAndPausedTasksAndRemovesTheirFolders() {
        configure(false);
        delayMs = 40;
        start("r", format("combined", "/clip.mp4"));
        start("s", format("combined", "/clip.mp4"));
        // Both tasks must have bytes first, so r is cancelled while transferring and s after being
        // paused.
        DartSide.idleUntil(() -> bytes("r") > 0 && bytes("s") > 0, 30_000);
        call("pauseTask", "s");
        assertEquals("cancelled", call("cancelTask", "r").get("state"));
        // Cancelling removes the folder and resets downloadedBytes to 0, but the task stays listed
        // as "cancelled".
        DartSide.idleUntil(() -> !taskDir("r").exists() && bytes("r") == 0, 30_000);
        assertEquals("cancelled", call("cancelTask", "s").get("state"));
        DartSide.idleUntil(() -> !taskDir("s").exists() && bytes("s") == 0, 30_000);
        assertEquals("cancelled", task("r").get("state"));
        assertEquals("cancelled", task("s").get("state"));
    }

    @Test
    public void deleteRemovesTheTaskItsFileThumbnailAndFolder() {
        configure(false);
        String part = new File(taskDir("d"), "source_0.mp4.part").getPath();
        // Registers a 320×180 frame at 1,000,000 µs for d's part path, so Robolectric's metadata
        // retriever can return a picture for the thumbnail.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(part), 1_000_000L, 320, 180,
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        start("d", format("combined", "/clip.mp4"));
        start("k", format("combined", "/clip.mp4"));
        File thumbnail = new File(Uri.parse((String) await("d", "completed").get("localThumbnailUri")).getPath());
        File file = exported(task("d"));
        File kept = exported(await("k", "completed"));
        assertTrue(thumbnail.exists() && file.exists());
        delete("taskId", "d");
        // deleteFile false removes k from the list but keeps its exported file.
        delete("taskId", "k", "deleteFile", false);
        assertEquals(List.of(), dart.call(CH, "listTasks", null));
        assertFalse(file.exists() || thumbnail.exists() || taskDir("d").exists());
        assertTrue(kept.exists());
    }

    @Test
    public void listIsNewestFirstAndAListenerGetsTasksOldestFirstThenChanges() throws Exception {
        // No configure yet, so both tasks stay paused and the listener sees exactly these two.
        start("one", format("combined", "/clip.mp4"));
        // Sleeping 5 ms separates the two tasks in time, making the newest-first order checked
        // next unambiguous.
        Thread.sleep(5);
        start("two", format("combined", "/clip.mp4"));
        List<Object> tasks = (List<Object>) dart.call(CH, "listTasks", null);
        assertEquals("two", ((Map<String, Object>) tasks.get(0)).get("taskId"));
        assertEquals("one", ((Map<String, Object>) tasks.get(1)).get("taskId"));
        List<Object> events = dart.listen("video_harbor/download_events", null);
        assertEquals("one", ((Map<String, Object>) events.get(0)).get("taskId"));
        assertEquals("two", ((Map<String, Object>) events.get(1)).get("taskId"));
        // Only the existing tasks arrive while listen waits for its reply; any change events come
        // later.
        assertEquals(2, events.size());
        configure(false);
        // Configuring starts both tasks; the wait ends when completed events for two distinct ids
        // have arrived.
        DartSide.idleUntil(() -> events.stream().map(e -> (Map<String, Object>) e)
            .filter(e -> "completed".equals(e.get("state"))).map(e -> e.get("taskId")).distinct().count() == 2, 30_000);
    }

    @Test
    public void badRequestsAndServerFailuresAreRefusedOrFail() {
        configure(false);
        // The host answers these paths with fixed statuses: 404 for one and 503 for the other.
        host.statusFor.put("/gone.mp4", 404);
        host.statusFor.put("/busy.mp4", 503);
        Map<String, Object> combined = format("combined", "/clip.mp4");
        // Refused requests: a missing taskId, no formats, three formats, combined plus another
        // stream, a "dash" type, an av01 video, and an ftp URL.
        assertFails("startDownload", map("title", "x", "formats", List.of(combined)));
        assertFails("startDownload", map("taskId", "e", "formats", List.of()));
        assertFails("startDownload", map("taskId", "e", "formats", List.of(combined, combined, combined)));
        assertFails("startDownload", map("taskId", "e", "formats", List.of(combined, format("audioOnly", "/a"))));
        assertFails("startDownload", map("taskId", "e", "formats", List.of(combined, format("videoOnly", "/v"))));
        assertFails("startDownload", map("taskId", "e", "formats", List.of(format("dash", "/clip.mp4"))));
        assertFails("startDownload", map("taskId", "e", "formats",
            List.of(format("videoOnly", "/v", "videoCodec", "av01.0.08M.08"), format("audioOnly", "/a"))));
        assertFails("startDownload", map("taskId", "e", "formats", List.of(format("combined", "/c", "resourceUrl", "ftp://h/c"))));
        start("gone", format("combined", "/gone.mp4"));
        start("html", format("combined", "/page.html"));
        start("busy", format("combined", "/busy.mp4"));
        // Reusing an existing task id is refused.
        assertFails("startDownload", map("taskId", "gone", "formats", List.of(combined)));
        assertTrue((String) await("html", "failed").get("errorMessage"), ((String) task("html").get("errorMessage")).contains("text/html"));
        await("gone", "failed");
        await("busy", "failed");
        // The 404 path was requested once, while the 503 path was requested three times before the
        // task failed.
        assertEquals(1, host.requests.stream().filter(r -> r.contains("/gone.mp4")).count());
        assertEquals(3, host.requests.stream().filter(r -> r.contains("/busy.mp4")).count());
        start("done", combined);
        await("done", "completed");
        // A completed task cannot be paused.
        assertFails("pauseTask", map("taskId", "done"));
        delayMs = 40;
        start("x1", combined);
        start("x2", combined);
        // With bodies slowed, the third task reports "queued", and resuming it leaves it queued.
        assertEquals("queued", start("x3", combined).get("state"));
        assertEquals("queued", call("resumeTask", "x3").get("state"));
        assertFails("deleteTask", map("taskId", "x3"));
        // Cancels all three so no slowed transfer keeps running after the test.
        for (String id : List.of("x1", "x2", "x3")) call("cancelTask", id);
    }
}
