/*
 * Runs MainActivity's download manager against a local MediaHost that serves a 64 KiB a.m4a,
 * through the video_harbor/downloads channel. Any request with a query string waits on the gate
 * latch, so "?slow" transfers stay downloading until drain opens the gate and installs a fresh
 * latch for later requests. launch records each controller so stop can destroy it before opening
 * the gate and closing the host. await reads task state by polling listTasks, and persisted state
 * is read directly from the video_harbor_download_tasks SharedPreferences.
 */
package com.fenbenex.video_harbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;

import app.download.DownloadStore;
import app.download2.DownloadManager;
import app.helpers.ListHelpers;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.imageio.ImageIO;

import mediahost.MediaHost;
import messenger.MethodCodec.ChannelError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The task store across restarts, the network and Wi-Fi-only rules, the update block, thumbnail backfill. */
@RunWith(RobolectricTestRunner.class)
public class TaskStoreAndNetworkTest {
    private static final String DL = "video_harbor/downloads";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** Requests with a query wait for this gate, so a transfer stays "downloading" as long as a test needs. */
    private volatile CountDownLatch gate = new CountDownLatch(1);
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private MediaHost host;

    @Before
    public void serve() throws IOException {
        // 64 KiB of zeros; the tests only need a file to transfer, not its content.
        Files.write(new File(folder.getRoot(), "a.m4a").toPath(), new byte[64 * 1024]);
        host = new MediaHost(folder.getRoot()) {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                try {
                    // Only queried URLs block, and each waits at most 30 seconds, so a request
                    // without a query is served at once.
                    if (exchange.getRequestURI().getQuery() != null) gate.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interruption becomes an IOException, so the exchange ends as a failed
                    // request.
                    throw new IOException(e);
                }
                super.handle(exchange);
            }
        };
    }

    @After
    public void stop() {
        // Activities are destroyed first; only then does the gate open so blocked transfers can
        // end, and then the host closes.
        for (ActivityController<MainActivity> controller : launched) controller.pause().stop().destroy();
        gate.countDown();
        host.close();
    }

    private DartSide launch() {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent());
        launched.add(controller);
        return new DartSide(controller.get());
    }

    /**
     * Both flags are sent on every call. Tests reconfigure partway through to switch autoResume on
     * and trigger resumption.
     */
    private static void configure(DartSide dart, boolean wifiOnly, boolean autoResume) {
        Map<String, Object> args = new HashMap<>();
        args.put("wifiOnly", wifiOnly);
        args.put("autoResume", autoResume);
        dart.call(DL, "configureDownloads", args);
    }

    /**
     * Each task has one audio-only https m4a format at a.m4a plus the given query, so "?slow"
     * waits on the gate and "" does not.
     */
    private Map<?, ?> start(DartSide dart, String id, String query) {
        Map<String, Object> format = new HashMap<>();
        format.put("formatId", "a");
        format.put("streamType", "audioOnly");
        format.put("protocol", "https");
        format.put("container", "m4a");
        format.put("resourceUrl", host.baseUrl() + "/a.m4a" + query);
        Map<String, Object> request = new HashMap<>();
        request.put("taskId", id);
        request.put("title", id);
        request.put("webpageUrl", "https://example.org/" + id);
        request.put("formats", List.of(format));
        return (Map<?, ?>) dart.call(DL, "startDownload", request);
    }

    /**
     * Returns null when no listed task has the id.
     */
    private static Map<?, ?> task(DartSide dart, String id) {
        for (Object info : (List<?>) dart.call(DL, "listTasks", null)) {
            if (id.equals(((Map<?, ?>) info).get("taskId"))) return (Map<?, ?>) info;
        }
        return null;
    }

    /**
     * Polls listTasks for up to 20 seconds until the task is in the given state and, when reason
     * is non-null, also has that pauseReason.
     */
    private static void await(DartSide dart, String id, String state, String reason) {
        DartSide.idleUntil(() -> state.equals(task(dart, id).get("state"))
            && (reason == null || reason.equals(task(dart, id).get("pauseReason"))), 20_000);
    }

    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("video_harbor_download_tasks", Context.MODE_PRIVATE);
    }

    /** Lets the gated transfers of a manager end and waits until no worker holds a task. */
    private void drain(DownloadManager manager) {
        // Opening the gate lets every blocked request finish. Once the manager holds no controls,
        // a new closed latch is installed so later "?slow" requests block again.
        gate.countDown();
        DartSide.idleUntil(manager.controls::isEmpty, 20_000);
        gate = new CountDownLatch(1);
    }

    /** The default network loses internet; the platform's default-network callback reports it. */
    private static void noInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network's capabilities with an empty set, so it no longer reports
        // internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    @Test
    public void storeKeepsTasksEncryptedAcrossRestartAndResumesThem() throws Exception {
        ActivityController<MainActivity> first = AppHost.launch(new Intent());
        DartSide dart = new DartSide(first.get());
        configure(dart, false, true);
        start(dart, "r1", "?slow");
        await(dart, "r1", "downloading", null);
        // The stored value is Base64 of a 12-byte GCM nonce followed by the ciphertext and its
        // 128-bit tag. Decrypting with the store's key must reveal r1, while the raw stored string
        // must not contain taskId in clear.
        String stored = store().getString("encrypted_tasks", null);
        byte[] payload = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, DownloadStore.getOrCreateKey(), new GCMParameterSpec(128, payload, 0, 12));
        String json = new String(cipher.doFinal(payload, 12, payload.length - 12), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"taskId\":\"r1\"") && !stored.contains("taskId"));

        DownloadManager old = first.get().taskManager;
        // The first activity is destroyed and its workers drained before the next launch, so the
        // new manager is the only one using the store.
        first.pause().stop().destroy();
        drain(old);
        assertTrue(old.downloadPool.awaitTermination(10, TimeUnit.SECONDS));
        DartSide again = launch();
        // A task that was downloading when the app stopped comes back paused with reason restart,
        // and resumes once autoResume is configured.
        assertEquals("paused", task(again, "r1").get("state"));
        assertEquals("restart", task(again, "r1").get("pauseReason"));
        configure(again, false, true);
        await(again, "r1", "downloading", null);
    }

    @Test
    public void undecryptableStoreIsRemovedAndTheAppStartsEmpty() {
        // This Base64 value does not decrypt as a stored task list, so the app starts with no
        // tasks and the stored value is replaced.
        store().edit().putString("encrypted_tasks", "bm90IGEgdGFzayBsaXN0IGF0IGFsbA==").commit();
        assertEquals(List.of(), launch().call(DL, "listTasks", null));
        assertNotEquals("bm90IGEgdGFzayBsaXN0IGF0IGFsbA==", store().getString("encrypted_tasks", null));
    }

    @Test
    public void withoutNetworkTasksPauseAndResumeWhenItReturns() {
        DartSide dart = launch();
        MainActivity activity = launched.get(0).get();
        configure(dart, false, false);
        start(dart, "n0", "?slow");
        await(dart, "n0", "downloading", null);
        // Losing internet pauses the running task with reason network. A task started while
        // offline is created already paused, with that reason and a waiting message.
        noInternet();
        await(dart, "n0", "paused", "network");
        Map<?, ?> waiting = start(dart, "n1", "?slow");
        assertEquals("paused", waiting.get("state"));
        assertEquals("network", waiting.get("pauseReason"));
        assertEquals("等待网络恢复", waiting.get("errorMessage"));
        // Draining ends n0's blocked request, and the task must stay paused rather than fail or
        // complete.
        drain(activity.taskManager);
        assertEquals("paused", task(dart, "n0").get("state"));

        // With autoResume off, restoring the network only changes n1's message and leaves it
        // paused. Turning autoResume on then resumes both tasks.
        AppHost.network(true);
        DartSide.idleUntil(() -> "网络已恢复，点击继续下载".equals(task(dart, "n1").get("errorMessage")), 20_000);
        assertEquals("paused", task(dart, "n1").get("state"));
        configure(dart, false, true);
        await(dart, "n0", "downloading", null);
        await(dart, "n1", "downloading", null);
    }

    @Test
    public void wifiOnlyOnCellularWaitsForWifi() {
        DartSide dart = launch();
        // After AppHost.network(false), a wifiOnly task starts paused with reason wifi; after
        // AppHost.network(true), it downloads.
        AppHost.network(false);
        configure(dart, true, true);
        Map<?, ?> waiting = start(dart, "w1", "?slow");
        assertEquals("wifi", waiting.get("pauseReason"));
        assertEquals("等待可用 Wi-Fi", waiting.get("errorMessage"));
        AppHost.network(true);
        await(dart, "w1", "downloading", null);
    }

    @Test
    public void updateBlockRefusesNewWorkAndPausesUntilLifted() {
        DartSide dart = launch();
        MainActivity activity = launched.get(0).get();
        DownloadManager manager = activity.taskManager;
        configure(dart, false, true);
        start(dart, "u1", "?slow");
        await(dart, "u1", "downloading", null);
        // What the updater's pushState does for a release the installed version is below.
        manager.refreshBlockedUntil = System.currentTimeMillis() + 60_000;
        // reconcileTasks applies the new block at once, pausing the running task with reason
        // update.
        manager.reconcileTasks();
        assertEquals("update", task(dart, "u1").get("pauseReason"));
        // While the block holds, startDownload fails with DOWNLOAD_STATE_ERROR and resumeTask
        // fails with the same message. u2 has no query, so its request would not wait on the gate.
        ChannelError refused = assertThrows(ChannelError.class, () -> start(dart, "u2", ""));
        assertEquals("DOWNLOAD_STATE_ERROR", refused.code);
        assertEquals("请先完成应用更新", refused.getMessage());
        Map<String, Object> args = new HashMap<>();
        args.put("taskId", "u1");
        assertEquals("请先完成应用更新", assertThrows(ChannelError.class, () -> dart.call(DL, "resumeTask", args)).getMessage());
        drain(manager);
        assertEquals("paused", task(dart, "u1").get("state"));

        // The updater finds no release that blocks: the block lifts; without autoResume only the text changes.
        configure(dart, false, false);
        // pushState re-evaluates the block. The resulting message is the same one the network test
        // expects after connectivity returns.
        activity.downloader.pushState();
        assertEquals("网络已恢复，点击继续下载", task(dart, "u1").get("errorMessage"));
        configure(dart, false, true);
        await(dart, "u1", "downloading", null);
    }

    @Test
    public void backfillGivesCompletedAudioItsRemoteThumbnailWithinTheCap() throws Exception {
        // A 1024x768 JPEG, plus a file one byte over 5 MiB. The first is fetched and scaled; the
        // second is over the cap and gets no local thumbnail.
        ImageIO.write(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder.getRoot(), "t.jpg"));
        Files.write(new File(folder.getRoot(), "big.jpg").toPath(), new byte[5 * 1024 * 1024 + 1]);
        // Two audio downloads completed in an earlier run, saved without MIME type or local thumbnail.
        List<Object> saved = new ArrayList<>();
        for (String id : new String[] {"t", "big"}) {
            // Each task is built from JSON: completed, with a remote thumbnailUrl, a
            // destinationUri pointing at a.m4a, and one audio-only m4a source.
            saved.add(ListHelpers.taskFromJson(new JSONObject().put("taskId", id).put("title", id).put("webpageUrl", "https://e.org/")
                .put("thumbnailUrl", host.baseUrl() + "/" + id + ".jpg").put("createdAtEpochMs", 1).put("state", "completed")
                .put("destinationUri", Uri.fromFile(new File(folder.getRoot(), "a.m4a")).toString())
                .put("sources", new JSONArray().put(new JSONObject().put("formatId", "a").put("streamType", "audioOnly")
                    .put("protocol", "https").put("container", "m4a").put("resourceUrl", host.baseUrl() + "/a.m4a")))));
        }
        // The keystore provider is installed before the store is created, so the store's key can
        // be made for saveTasks.
        keystore.AndroidKeyStoreProvider.install();
        new DownloadStore(RuntimeEnvironment.getApplication()).saveTasks(saved, true);

        DartSide dart = launch();
        List<Object> events = dart.listen("video_harbor/download_events", null);
        // The missing MIME type is filled as audio/mp4 from the audio-only m4a source as soon as
        // the tasks load, before any download settings are sent.
        assertEquals("audio/mp4", task(dart, "t").get("mimeType"));
        configure(dart, false, true);
        // Waits until t has a local thumbnail and big.jpg has been requested with a plain GET,
        // with no range or if-range.
        DartSide.idleUntil(() -> task(dart, "t").get("localThumbnailUri") != null
            && host.requests.contains("GET /big.jpg range=null if-range=null"), 20_000);
        String thumbnail = (String) task(dart, "t").get("localThumbnailUri");
        File file = new File(Uri.parse(thumbnail).getPath());
        assertEquals(new File(launched.get(0).get().getFilesDir(), "download_thumbnails/t.jpg"), file);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Only the bounds are decoded; the 1024-pixel width has been scaled down to 512.
        assertEquals(512, bounds.outWidth);
        // The new localThumbnailUri is also pushed on the download events stream.
        DartSide.idleUntil(() -> events.stream().anyMatch(e -> e instanceof Map && thumbnail.equals(((Map<?, ?>) e).get("localThumbnailUri"))), 5_000);
        // big.jpg is over the 5 MiB cap, so its task keeps no local thumbnail.
        assertNull(task(dart, "big").get("localThumbnailUri"));
    }
}
