/*
 * Drives downloads through the downloads channel against a media host subclass that records each
 * request's Cookie and X-Test headers and can hold "slow.ts" until a latch opens. Each run starts
 * a task, idles until the task manager's controls map is empty, then reads the task's info and its
 * exported file under the Movies folder. For merge and remux, track() registers extractor-shadow
 * tracks keyed by the part-file path a task will write, so it must be called before the download
 * starts. MP4 inputs are assembled by hand from size-plus-type boxes.
 */
package com.fenbenex.video_harbor;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;


import app.download2.CodedIoException;
import app.download2.DownloadManager;
import app.download2.NativeDownloadTask;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * HLS downloads, merge and seek-index repair through video_harbor/downloads. Merge and remux run on Robolectric's
 * MediaExtractor/MediaMuxer shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsMergeSeekTest {
    private static final String CH = "video_harbor/downloads";
    @Rule public TemporaryFolder root = new TemporaryFolder();
    /**
     * Synchronized because the server threads append while the test thread reads; each entry is
     * the Cookie value followed by the X-Test value, for example "c=1" + "h" = "c=1h".
     */
    private final List<String> headers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Opened in stop() as well, so that a handler still held on slow.ts is released before the
     * host closes.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private MediaHost host;
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() throws Exception {
        host = new MediaHost(root.getRoot()) {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                headers.add(exchange.getRequestHeaders().getFirst("Cookie") + exchange.getRequestHeaders().getFirst("X-Test"));
                if (exchange.getRequestURI().getPath().endsWith("slow.ts")) {
                    // The "held" marker in the host's request log lets the test wait until slow.ts
                    // is actually being served.
                    requests.add("held");
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                super.handle(exchange);
            }
        };
        activity = AppHost.launch(new Intent()).get();
        dart = new DartSide(activity);
        dart.call(CH, "configureDownloads", Map.of("wifiOnly", false));
    }

    @After
    public void stop() throws Exception {
        gate.countDown();
        host.close();
    }

    @Test
    public void hlsFollowsMasterPlaylistInitSegmentAndByteRanges() throws IOException {
        serve("v/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900\nhi.m3u8\n");
        // "4@2" means 4 bytes from offset 2, which gives range 2-5 ("ABCD"); a bare "3" continues
        // after the previous range and gives 6-8 ("EFG"); with INIT and LAST the output is
        // "INITABCDEFGLAST", and there are 3 segment units, because the init map is not counted.
        serve("v/hi.m3u8", "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:1,\n#EXT-X-BYTERANGE:4@2\nall.ts\n"
            + "#EXTINF:1,\n#EXT-X-BYTERANGE:3\nall.ts\n#EXTINF:1,\nlast.ts\n#EXT-X-ENDLIST\n");
        serve("v/init.mp4", "INIT");
        serve("v/all.ts", "xxABCDEFGyy");
        serve("v/last.ts", "LAST");
        Map<?, ?> info = run("hls", format("hls-900", "combined", "mp4", "/v/master.m3u8"));
        assertEquals("completed", info.get("state"));
        assertEquals(3, info.get("totalUnits"));
        assertEquals(3, info.get("completedUnits"));
        assertEquals("INITABCDEFGLAST", new String(exported("hls"), US_ASCII));
        assertTrue(host.requests.contains("GET /v/all.ts range=bytes=2-5 if-range=null"));
        assertTrue(host.requests.contains("GET /v/all.ts range=bytes=6-8 if-range=null"));
        assertFalse(host.requests.toString().contains("low.m3u8"));
        // Six requests: master, hi, init, two ranges and last, each carrying cookie c=1 and header
        // h.
        assertEquals(Collections.nCopies(6, "c=1h"), headers);
    }

    @Test
    public void hlsMissingSegmentFailsWithItsCodeAndPauseStopsMidTransfer() throws IOException {
        serve("g/list.m3u8", "#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nmissing.ts\n");
        serve("g/a.ts", "A");
        Map<?, ?> gone = run("gone", format("hls-1", "combined", "mp4", "/g/list.m3u8"));
        assertEquals("failed", gone.get("state"));
        // missing.ts gets a 404, and the expected text comes from errorMessage itself, so the test
        // does not depend on the wording.
        assertEquals(DownloadManager.errorMessage(new CodedIoException(null, 404)), gone.get("errorMessage"));

        serve("p/list.m3u8", "#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nslow.ts\n#EXTINF:1,\nc.ts\n");
        serve("p/a.ts", "A");
        serve("p/slow.ts", "B");
        serve("p/c.ts", "C");
        dart.call(CH, "startDownload", request("held", format("hls-1", "combined", "mp4", "/p/list.m3u8")));
        // Waiting for the held marker makes the pause land while slow.ts is mid-transfer.
        DartSide.idleUntil(() -> host.requests.contains("held"), 30_000);
        dart.call(CH, "pauseTask", Map.of("taskId", "held"));
        // Opening the latch after the pause lets the held transfer end; the task must still settle
        // as paused, and c.ts must never be requested.
        gate.countDown();
        Map<?, ?> held = finish("held");
        assertEquals("paused", held.get("state"));
        assertEquals("manual", held.get("pauseReason"));
        assertFalse(host.requests.toString().contains("/p/c.ts"));
    }

    @Test
    public void mergesVideoOnlyAndAudioOnlyAndRejectsPartWithoutTrack() throws IOException {
        List<Object> events = dart.listen("video_harbor/download_events", null);
        serve("m/v.mp4", "video part");
        serve("m/a.m4a", "audio part");
        track("ok", 0, "mp4", "video/avc", "V1V2");
        track("ok", 1, "m4a", "audio/mp4a-latm", "A1");
        Map<?, ?> ok = run("ok", format("137", "videoOnly", "mp4", "/m/v.mp4"), format("140", "audioOnly", "m4a", "/m/a.m4a"));
        assertEquals("completed", ok.get("state"));
        // The merged output is the video samples followed by the audio samples.
        assertEquals("V1V2A1", new String(exported("ok"), US_ASCII));
        assertTrue(events.toString().contains("state=merging"));

        track("bad", 0, "mp4", "video/avc", "V1");
        // The second part has a video mime where an audio part is expected, so the task fails with
        // the message the manager gives for IllegalArgumentException.
        track("bad", 1, "m4a", "video/avc", "V2");
        Map<?, ?> bad = run("bad", format("137", "videoOnly", "mp4", "/m/v.mp4"), format("140", "audioOnly", "m4a", "/m/a.m4a"));
        assertEquals("failed", bad.get("state"));
        assertEquals(DownloadManager.errorMessage(new IllegalArgumentException()), bad.get("errorMessage"));
    }

    @Test
    public void remuxesOnlyTheMp4ThatLacksASeekIndex() throws IOException {
        // Smallest sample table the test builds: stts, stsz and stco inside stbl; for example,
        // stts with an 8-byte body is a 16-byte box.
        byte[] tables = box("stbl", box("stts", new byte[8]), box("stsz", new byte[12]), box("stco", new byte[8]));
        byte[] head = cat(box("ftyp", "isom".getBytes(US_ASCII)),
            box("moov", box("mvhd", new byte[100]), box("trak", box("mdia", box("minf", tables)))));
        byte[] indexed = cat(head, box("mdat", new byte[16]));
        // Same head plus a moof fragment; only this file should be remuxed.
        byte[] fragmented = cat(head, box("moof", box("mfhd", new byte[8])), box("mdat", new byte[16]));
        Files.write(new File(root.getRoot(), "indexed.mp4").toPath(), indexed);
        Files.write(new File(root.getRoot(), "fragmented.mp4").toPath(), fragmented);
        // If the indexed file were remuxed, this track would replace its bytes, so the equality
        // check below would fail.
        track("plain", 0, "mp4", "video/avc", "remuxed by mistake");
        track("frag", 0, "mp4", "video/avc", "V");
        // Both tracks go on the same part file, so the remuxed output is "VA".
        track("frag", 0, "mp4", "audio/mp4a-latm", "A");

        assertEquals("completed", run("plain", format("18", "combined", "mp4", "/indexed.mp4")).get("state"));
        assertArrayEquals(indexed, exported("plain"));
        assertEquals("completed", run("frag", format("18", "combined", "mp4", "/fragmented.mp4")).get("state"));
        assertEquals("VA", new String(exported("frag"), US_ASCII));
        for (String id : new String[] {"plain", "frag"}) {
            // Both tasks end with seek repair version 1, whether or not a remux took place.
            assertEquals(1, activity.taskManager.tasks.get(id).seekRepairVersion);
        }
    }

    private void serve(String path, String text) throws IOException {
        File file = new File(root.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(US_ASCII));
    }

    /** Feeds the extractor shadow a track for the part file the task will write. */
    private void track(String id, int index, String container, String mime, String samples) {
        // The path must match the part file the task writes:
        // taskDir/source_<index>.<container>.part.
        File part = new File(activity.taskManager.taskDir(id), "source_" + index + "." + container + ".part");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(part.getPath()),
            MediaFormat.createVideoFormat(mime, 320, 240), samples.getBytes(US_ASCII));
    }

    private Map<String, Object> format(String id, String type, String container, String path) {
        Map<String, Object> format = new HashMap<>(Map.of("formatId", id, "streamType", type, "protocol", "https",
            "container", container, "resourceUrl", host.baseUrl() + path, "headers", Map.of("X-Test", "h"), "cookies", "c=1"));
        // Only videoOnly formats get a video codec entry.
        if (type.equals("videoOnly")) format.put("videoCodec", "avc1.64001f");
        return format;
    }

    private static Map<String, Object> request(String id, Map<?, ?>... formats) {
        return Map.of("taskId", id, "title", id, "webpageUrl", "https://example.org/" + id, "formats", List.of(formats));
    }

    private Map<?, ?> run(String id, Map<?, ?>... formats) {
        dart.call(CH, "startDownload", request(id, formats));
        return finish(id);
    }

    private Map<?, ?> finish(String id) {
        // An empty controls map means no task is still running; waits up to 60 s, then reads the
        // stored task info.
        DartSide.idleUntil(() -> activity.taskManager.controls.isEmpty(), 60_000);
        return activity.taskManager.tasks.get(id).toTaskInfo();
    }

    private byte[] exported(String id) throws IOException {
        File movies = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // The export is named after the task id with an ".mp4" suffix, in the app's folder under
        // Movies.
        return Files.readAllBytes(new File(movies, "FenbeNex/" + id + ".mp4").toPath());
    }

    private static byte[] box(String type, byte[]... children) {
        byte[] body = cat(children);
        // Box layout: a 4-byte big-endian size that includes the 8-byte header, then the 4-byte
        // type, then the body.
        return cat(ByteBuffer.allocate(4).putInt(8 + body.length).array(), type.getBytes(US_ASCII), body);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
