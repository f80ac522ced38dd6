/*
 * Each test first finishes a real download of 200,000 random bytes, task "t1", from a local media
 * host, then sends exportTask without waiting for its reply. It then answers the save-as picker
 * through Robolectric's activity results and checks both the reply and the bytes that reach the
 * picked document. That document is a content URI whose output stream the resolver shadow maps to
 * a local file, and writeTo can make that stream fail after a set byte count. The nested provider
 * handles deleteDocument calls on that URI, so the test can see whether a partial copy is removed.
 */
package com.fenbenex.video_harbor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import calls.MethodCall;
import mediahost.MediaHost;
import messenger.MethodCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** exportTask on video_harbor/downloads through the save-as picker, played with Robolectric's activity results. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final String DOWNLOADS = "video_harbor/downloads";
    /**
     * Content URI returned as the picked document: writeTo registers its output stream, and
     * Documents is registered under its authority.
     */
    private static final Uri DOC = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aclip.mp4");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled with seed 8 in download(), so the exported copy can be compared byte for byte with
     * what was served.
     */
    private final byte[] media = new byte[200_000];
    private MediaHost host;
    private ActivityController<MainActivity> controller;
    private DartSide dart;
    /**
     * Target of the picked document's stream, kept in its own "picked" folder apart from the
     * served clip.mp4, so finding the bytes there proves the export wrote them.
     */
    private File copy;

    /** A completed download of clip.mp4 from the media host: task "t1". */
    @Before
    public void download() throws Exception {
        new Random(8).nextBytes(media);
        Files.write(folder.newFile("clip.mp4").toPath(), media);
        copy = new File(folder.newFolder("picked"), "clip.mp4");
        host = new MediaHost(folder.getRoot());
        controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        dart = new DartSide(controller.get());
        // Registered before startDownload so that the "completed" event cannot be missed; the wait
        // below polls these events for up to 60 s.
        List<Object> events = dart.listen("video_harbor/download_events", null);
        dart.call(DOWNLOADS, "configureDownloads", Map.of("wifiOnly", false, "autoResume", true));
        start("t1", "clip.mp4");
        DartSide.idleUntil(() -> events.stream().anyMatch(e -> "completed".equals(((Map<?, ?>) e).get("state"))), 60_000);
    }

    @After
    public void close() {
        host.close();
    }

    private void start(String taskId, String name) {
        // One combined mp4 format whose URL is the host's base URL plus the name; a name the host
        // lacks gives a task that never completes, as used for "t2".
        dart.call(DOWNLOADS, "startDownload", Map.of("taskId", taskId, "title", "Clip", "formats", List.of(Map.of("streamType", "combined",
            "protocol", "https", "container", "mp4", "resourceUrl", host.baseUrl() + "/" + name))));
    }

    /** Calls exportTask without waiting: the reply (value or ChannelError) lands in the reference. */
    private AtomicReference<Object> export(String taskId) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // sendFromDart returns at once, while the reply comes later through the callback, because
        // the export waits on the picker; an error envelope throws ChannelError, which is stored
        // in place of a value.
        controller.get().getFlutterEngine().getBinaryMessenger().sendFromDart(DOWNLOADS,
            MethodCodec.INSTANCE.encodeMethodCall(new MethodCall("exportTask", Map.of("taskId", taskId))), bytes -> {
                try {
                    reply.set(MethodCodec.INSTANCE.decodeEnvelope(bytes));
                } catch (MethodCodec.ChannelError e) {
                    reply.set(e);
                }
            });
        return reply;
    }

    /** Answers the open save-as picker and waits for the export's reply. */
    private Object pick(AtomicReference<Object> reply, int resultCode, Intent data) {
        // Takes the queued picker off the shadow's list, so each call answers one picker; its
        // request code must be 8204.
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(8204, picker.requestCode);
        shadowOf(controller.get()).receiveResult(picker.intent, resultCode, data);
        // receiveResult delivers the result, but the copy and the reply run later, so the looper
        // is idled until the reply is set, for up to 10 s.
        DartSide.idleUntil(() -> reply.get() != null, 10_000);
        return reply.get();
    }

    private void writeTo(File file, int failAfter) {
        // Each time the app opens an output stream on DOC, it gets a fresh stream to the given
        // file.
        shadowOf(controller.get().getContentResolver()).registerOutputStreamSupplier(DOC, () -> {
            try {
                return new FileOutputStream(file) {
                    int written;

                    @Override
                    public void write(byte[] bytes, int offset, int length) throws IOException {
                        // Counts bytes across calls to this write overload and throws before
                        // writing the chunk that pushes the total past failAfter; with failAfter
                        // 100_000 and 200,000 bytes of media, the copy fails partway, while
                        // Integer.MAX_VALUE never fails.
                        if ((written += length) > failAfter) throw new IOException("disk full");
                        super.write(bytes, offset, length);
                    }
                };
            } catch (IOException e) {
                // The supplier cannot throw checked exceptions, so a failure to open the file ends
                // the test.
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Casting a value that is not a ChannelError throws ClassCastException, so a reply that
     * succeeded makes the test fail.
     */
    private static String code(Object reply) {
        MethodCodec.ChannelError error = (MethodCodec.ChannelError) reply;
        return error.code + ": " + error.getMessage();
    }

    @Test
    public void copiesTheFileToThePickedDocument() throws Exception {
        writeTo(copy, Integer.MAX_VALUE);
        AtomicReference<Object> reply = export("t1");
        // peek leaves the picker queued so that pick can take it afterwards.
        Intent picker = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        // The picker must be ACTION_CREATE_DOCUMENT for video/mp4, with a suggested name built
        // from the task title "Clip" plus ".mp4".
        assertEquals(List.of(Intent.ACTION_CREATE_DOCUMENT, "video/mp4", "Clip.mp4"),
            List.of(picker.getAction(), picker.getType(), picker.getStringExtra(Intent.EXTRA_TITLE)));
        assertEquals(true, pick(reply, Activity.RESULT_OK, new Intent().setData(DOC)));
        assertArrayEquals(media, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelledOrNoUriAnswersFalse() {
        writeTo(copy, Integer.MAX_VALUE);
        // Cancelling the picker, and OK without a data URI, each answer false, and no file is
        // created.
        assertEquals(false, pick(export("t1"), Activity.RESULT_CANCELED, null));
        assertEquals(false, pick(export("t1"), Activity.RESULT_OK, new Intent()));
        assertFalse(copy.exists());
    }

    @Test
    public void aFileUriIsRefused() {
        Object reply = pick(export("t1"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        assertEquals("EXPORT_ERROR: 系统返回的保存位置无效。", code(reply));
    }

    @Test
    public void aSecondExportIsBusyAndTheFirstCompletes() throws Exception {
        writeTo(copy, Integer.MAX_VALUE);
        AtomicReference<Object> first = export("t1");
        // The reply is read without idling, so the busy error must come back during the send
        // itself, while the first export still holds its open picker.
        assertEquals("EXPORT_BUSY: 另一个文件正在导出，请稍后再试。", code(export("t1").get()));
        assertEquals(true, pick(first, Activity.RESULT_OK, new Intent().setData(DOC)));
        assertArrayEquals(media, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void unfinishedOrMissingFilesAreRefused() {
        start("t2", "missing.mp4");
        // "t2" points at a file the host lacks, so it is not completed when the export asks.
        assertEquals("EXPORT_ERROR: 只能导出已完成的文件。", code(export("t2").get()));
        app.download2.DownloadManager manager = controller.get().taskManager;
        // Deletes t1's local file while the task itself still reports completed.
        manager.resolveLocalFile(manager.tasks.get("t1").destinationUri).delete();
        assertEquals("EXPORT_ERROR: 找不到已下载文件。", code(export("t1").get()));
    }

    @Test
    public void destroyingTheActivityInterruptsTheExport() {
        AtomicReference<Object> reply = export("t1");
        controller.pause().stop().destroy();
        // The reply is read right after destroy, so destroying the activity must answer the
        // pending export.
        assertEquals("EXPORT_INTERRUPTED: 应用已关闭，导出中断。", code(reply.get()));
    }

    @Test
    public void aCopyFailingPartWayDeletesTheDocument() {
        // Writes stop at 100,000 of the 200,000 bytes.
        writeTo(copy, 100_000);
        // Static because Robolectric, not the test, creates the provider instance.
        Documents.target = copy;
        // Without this provider, the app's delete call for DOC would reach no provider on its
        // authority.
        Robolectric.setupContentProvider(Documents.class, DOC.getAuthority());
        Object reply = pick(export("t1"), Activity.RESULT_OK, new Intent().setData(DOC));
        assertEquals("EXPORT_ERROR: 导出失败，请检查存储空间和文件夹权限。", code(reply));
        assertFalse(copy.exists());
    }

    /** The picked document's provider: DocumentsContract.deleteDocument (a provider call) deletes the file it wrote to. */
    public static final class Documents extends ContentProvider {
        static File target;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only a deleteDocument call whose "uri" extra equals DOC deletes the file; every
            // other call is ignored.
            if (method.equals("android:deleteDocument") && DOC.equals(extras.getParcelable("uri"))) target.delete();
            return null;
        }

        @Override
        public boolean onCreate() {
            // The remaining overrides are inert, since only call() takes part in these tests.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
