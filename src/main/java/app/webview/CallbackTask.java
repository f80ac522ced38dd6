/*
 * Runs one deferred callback chosen by kind, treating the three untyped slots first, second and
 * third as that kind's arguments. Each case casts the slots to its own types, so a constructor
 * call must pass objects that match the kind. Kinds 0 and 1 forward WebView client events to Dart
 * over a message channel, and 2 rebuilds a queue session from a selection. Kind 3 releases an
 * audio track and the pooled executor, 4 and 9 run a supplied function and hand its outcome to the
 * main thread, and 5 and 6 serve downloads. Kinds 7 and 8 form a two-step export in which the
 * worker step posts kind 8 onto the exporter's handler, and any other kind updates a plugin
 * registry.
 */
package app.webview;

import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.audio.AudioTrackPool;
import app.bridge.InstanceManagerHolder;
import messagechannel.BasicMessageChannel;
import app.channel2.ReplyChannel;
import app.collect.FrozenList;
import app.collect.ItemList;
import app.collect.SelectionState;
import app.document.PeriodId;
import app.download.QueuePlayer;
import app.download.Slot;
import app.download2.DiagnosticsTask;
import app.download2.DocumentExporter;
import app.download2.DownloadManager;
import app.download2.NativeDownloadTask;
import app.download2.PendingExport;
import app.download2.UpdateManager;
import app.downloads.QueueHost;
import app.host.QueueOwner;
import app.host.QueuePlayerState;
import app.closeables.StreamUtils;
import events.EventSink;
import app.plugin.ChannelHost;
import app.plugin.MessageHandler;
import app.plugin.PluginController;
import app.plugin.PluginEntry;
import app.plugin.PluginState;
import app.plugin.Registry;
import app.readonly.PigeonListUtils;
import kotlin.Result;
import app.session.QueueTracker;
import app.tasks.ReplyTask;
import com.chaquo.python.PyException;
import com.fenbenex.video_harbor.MainActivity;
import playback.tracking.AudioTrackReleaser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * Runnable that performs one of several deferred tasks, selected by {@code kind}.
 */
public final class CallbackTask implements Runnable {
    /**
     * Selects the branch in run(); any value other than 0 to 9 falls through to the default plugin
     * branch.
     */
    public final int kind;
    /**
     * The type of each slot depends on kind; for example, kind 7 expects a PendingExport, a
     * DocumentExporter and a Uri, while kind 8 expects the exporter, the export and a nullable
     * message.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The argument order differs from the field order: the kind comes last, after the three slot
     * values.
     */
    public CallbackTask(Object obj, Object obj2, Object obj3, int i2) {
        this.kind = i2;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WebViewClientHost webViewClientHost = (WebViewClientHost) this.first;
                WebView webView = (WebView) this.second;
                ClientCertRequest clientCertRequest = (ClientCertRequest) this.third;
                WebViewHostApi webViewHostApi = webViewClientHost.api;
                MapperFunction mapperFunction = new MapperFunction(2);
                // These getClass() calls act as null checks, so a null api, view or request throws
                // NullPointerException before anything is sent.
                webViewHostApi.getClass();
                webView.getClass();
                clientCertRequest.getClass();
                InstanceManagerHolder instanceManagerHolder = webViewHostApi.registrar;
                instanceManagerHolder.getClass();
                // If the client is not registered in the instance manager, the method returns
                // without sending anything to Dart.
                if (!instanceManagerHolder.instanceManager.containsInstance(webViewClientHost)) {
                    new PigeonException("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                // Sends the client, view and request as one list on the
                // onReceivedClientCertRequest channel, encoded with the registrar's codec; a
                // DartReplyReader built with 21 and the mapper handles the reply.
                new BasicMessageChannel(instanceManagerHolder.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest", instanceManagerHolder.codec(), null).send(PigeonListUtils.listOf(webViewClientHost, webView, clientCertRequest), new DartReplyReader(21, mapperFunction));
                return;
            case 1:
                WebViewClientHost webViewClientHost2 = (WebViewClientHost) this.first;
                WebView webView2 = (WebView) this.second;
                WebResourceRequest webResourceRequest = (WebResourceRequest) this.third;
                WebViewHostApi webViewHostApi2 = webViewClientHost2.api;
                MapperFunction mapperFunction2 = new MapperFunction(2);
                webViewHostApi2.getClass();
                webView2.getClass();
                webResourceRequest.getClass();
                InstanceManagerHolder instanceManagerHolder2 = webViewHostApi2.registrar;
                instanceManagerHolder2.getClass();
                if (!instanceManagerHolder2.instanceManager.containsInstance(webViewClientHost2)) {
                    new PigeonException("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "");
                    return;
                }
                // Follows the same pattern as kind 0, but on the requestLoading channel with a
                // WebResourceRequest and a reply reader built with 22.
                new BasicMessageChannel(instanceManagerHolder2.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading", instanceManagerHolder2.codec(), null).send(PigeonListUtils.listOf(webViewClientHost2, webView2, webResourceRequest), new DartReplyReader(22, mapperFunction2));
                return;
            case 2:
                QueueOwner owner = (QueueOwner) this.first;
                SelectionState selectionState = (SelectionState) this.second;
                PeriodId selectedId = (PeriodId) this.third;
                QueueHost queueHost = owner.queueHost;
                ItemList ids = selectionState.getItems();
                QueueTracker session = queueHost.session;
                QueuePlayer player = queueHost.player;
                player.getClass();
                session.getClass();
                // session.items is replaced by FrozenList.copyOf of the selection, and that same
                // frozen list is also used for the lookup below.
                FrozenList frozenIds = FrozenList.copyOf(ids);
                session.items = frozenIds;
                // With an empty selection, head and selected keep their previous values, and
                // selectedId is not checked for null.
                if (!ids.isEmpty()) {
                    // Example: a selection [A, B, C] makes A the head and the passed PeriodId the
                    // selected entry, which does not have to be A.
                    session.head = (PeriodId) ids.get(0);
                    selectedId.getClass();
                    session.selected = selectedId;
                }
                // An existing current entry is kept; it is looked up only when none is set yet.
                if (session.current == null) {
                    // The lookup uses the player, the new item list, the head and the session's
                    // existing slot.
                    session.current = QueueTracker.find(player, frozenIds, (PeriodId) session.head, (Slot) session.slot);
                }
                // The refresh from the player's snapshot runs whether or not the selection was
                // empty.
                session.refresh(((QueuePlayerState) player).snapshot());
                return;
            case 3:
                AudioTrack audioTrack = (AudioTrack) this.first;
                Handler handler = (Handler) this.second;
                AudioTrackReleaser audioTrackReleaser = (AudioTrackReleaser) this.third;
                try {
                    // Flushes and then releases the track; the finally block runs even if either
                    // call throws, so the releaser notification and the pool count are still
                    // handled.
                    audioTrack.flush();
                    audioTrack.release();
                    return;
                } finally {
                    // Posts to the handler only while its looper thread is alive, so nothing is
                    // queued to a thread that has stopped.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new androidx.lifecycle.PostedTask(15, audioTrackReleaser));
                    }
                    // The shared executor is shut down once the last track has been released.
                    synchronized (AudioTrackPool.lock) {
                        // Example: with two tracks counted, the first release leaves 1 and keeps
                        // the executor; the second release leaves 0, shuts the executor down and
                        // nulls the field.
                        int i2 = AudioTrackPool.refCount - 1;
                        AudioTrackPool.refCount = i2;
                        if (i2 == 0) {
                            ExecutorService executorService = AudioTrackPool.executor;
                            executorService.getClass();
                            executorService.shutdown();
                            AudioTrackPool.executor = null;
                        }
                    }
                }
            case 4:
                Function0 function0 = (Function0) this.first;
                UpdateManager updateManager = (UpdateManager) this.second;
                ReplyChannel replyChannel = (ReplyChannel) this.third;
                try {
                    // Runs the supplied work on the calling thread, then posts its result, paired
                    // with the reply channel, to the main handler.
                    Object obj2 = function0.invoke();
                    updateManager.mainHandler.post(new DiagnosticsTask(replyChannel, obj2, 0));
                    return;
                } catch (Exception e2) {
                    // The exception message becomes the manager's message, with a fixed fallback
                    // text used when the message is null.
                    Object obj3 = e2.getMessage();
                    if (obj3 == null) {
                        obj3 = "升级操作失败，请重试";
                    }
                    updateManager.message = (String) obj3;
                    // The stage is set to ready when the latest available release already has its
                    // APK file on disk, and to error otherwise, so a failure can still leave the
                    // stage at ready.
                    JSONObject latest = updateManager.availableRelease();
                    String str = "error";
                    if (latest != null && updateManager.apkFileFor(latest).isFile()) {
                        str = "ready";
                    }
                    updateManager.stage = str;
                    // The reply task is posted only after message and stage are set, so both
                    // already hold their new values when it runs.
                    updateManager.mainHandler.post(new ReplyTask(23, replyChannel, updateManager));
                    return;
                } finally {
                    // Clears busy and calls notifyState on success and failure alike, after the
                    // reply has been posted.
                    updateManager.busy.set(false);
                    updateManager.notifyState();
                }
            case 5:
                DownloadManager downloadManager = (DownloadManager) this.first;
                NativeDownloadTask nativeDownloadTask = (NativeDownloadTask) this.second;
                Object obj4 = this.third;
                // Only forward events of the task that is still registered under its id.
                if (downloadManager.tasks.get(nativeDownloadTask.taskId) == nativeDownloadTask) {
                    // Events are dropped when no listener is attached.
                    EventSink eventSinkObj = downloadManager.listener;
                    if (eventSinkObj != null) {
                        eventSinkObj.success(obj4);
                        return;
                    }
                    return;
                }
                return;
            case 6:
                ((DownloadManager) this.first).runTask((NativeDownloadTask) this.second, (AtomicReference) this.third);
                return;
            case 7:
                PendingExport pendingExport = (PendingExport) this.first;
                DocumentExporter exporter = (DocumentExporter) this.second;
                Uri uri = (Uri) this.third;
                // Copies the exported file into the chosen document; on failure the document is deleted.
                try {
                    // The length is read before copying and compared later with the number of
                    // bytes actually copied.
                    long jLength = pendingExport.file.length();
                    // A missing, non-regular or empty source file fails at once with an
                    // IOException, which leads to the delete-and-report path below.
                    if (!pendingExport.file.isFile() || jLength <= 0) {
                        throw new IOException("原文件不存在或已被删除。");
                    }
                    FileInputStream fileInputStream = new FileInputStream(pendingExport.file);
                    BufferedInputStream bufferedInputStream2 = new BufferedInputStream(fileInputStream, 8192);
                    try {
                        // Opens the chosen document in mode w through the activity's content
                        // resolver; a null stream counts as a write failure.
                        java.io.OutputStream outputStreamOpenOutputStream = exporter.activity.getContentResolver().openOutputStream(uri, "w");
                        if (outputStreamOpenOutputStream == null) {
                            throw new IOException("无法写入所选位置。");
                        }
                        // Reuses the stream if it is already buffered, and otherwise wraps it in
                        // an 8192-byte buffer.
                        BufferedOutputStream bufferedOutputStream = outputStreamOpenOutputStream instanceof BufferedOutputStream ? (BufferedOutputStream) outputStreamOpenOutputStream : new BufferedOutputStream(outputStreamOpenOutputStream, 8192);
                        try {
                            // Uses a 65536-byte copy buffer; j2 counts the bytes copied so far.
                            byte[] bArr = new byte[65536];
                            long j2 = 0;
                            while (true) {
                                // This check runs before every read, so setting exporter.active or
                                // interrupting the thread stops the copy within one buffer.
                                if (exporter.active || Thread.currentThread().isInterrupted()) {
                                    throw new IOException("导出已中断。");
                                }
                                int i3 = bufferedInputStream2.read(bArr);
                                if (i3 < 0) {
                                    // At end of stream the copied total must equal the length read
                                    // earlier; for example, expecting 1000 bytes but copying 900
                                    // means the file changed, and the export fails.
                                    if (j2 != jLength) {
                                        throw new IOException("原文件发生变化，请重新导出。");
                                    }
                                    break;
                                }
                                bufferedOutputStream.write(bArr, 0, i3);
                                j2 += (long) i3;
                            }
                        } catch (Throwable e3) {
                            // On any error, closeWithCause closes the output with the error before
                            // it is rethrown; the outer handler does the same for the input.
                            StreamUtils.closeWithCause(bufferedOutputStream, e3);
                            throw e3;
                        }
                        // Closing flushes the buffered bytes, and a failure here also reaches the
                        // input cleanup and the outer catch.
                        bufferedOutputStream.close();
                    } catch (Throwable e4) {
                        StreamUtils.closeWithCause(bufferedInputStream2, e4);
                        throw e4;
                    }
                    bufferedInputStream2.close();
                    // On success, kind 8 is posted with a null message to the exporter's handler.
                    exporter.handler.post(new CallbackTask(exporter, pendingExport, null, 8));
                    return;
                } catch (Exception e5) {
                    // Holds either the Boolean returned by deleteDocument or a Result.Failure
                    // wrapping whatever it threw.
                    Object deleted;
                    try {
                        deleted = DocumentsContract.deleteDocument(exporter.activity.getContentResolver(), uri);
                    } catch (Throwable th) {
                        deleted = new Result.Failure(th);
                    }
                    Boolean b = Boolean.FALSE;
                    // A second sentence is appended to the base failure text unless deletion
                    // returned true; a delete that threw counts as false.
                    String failureMessage = "导出失败，请检查存储空间和文件夹权限。".concat(((Boolean) (deleted instanceof Result.Failure ? b : deleted)).booleanValue() ? "" : "所选位置可能留有不完整副本，请检查后删除。");
                    // The failure message goes back through kind 8 on the same handler that the
                    // success path uses.
                    exporter.handler.post(new CallbackTask(exporter, pendingExport, failureMessage, 8));
                    return;
                }
            case 8:
                DocumentExporter exporter2 = (DocumentExporter) this.first;
                PendingExport pendingExport2 = (PendingExport) this.second;
                String str2 = (String) this.third;
                // No reply is sent while the exporter is active, or when a different export has
                // replaced this one, so a stale result does not answer a newer request.
                if (exporter2.active) {
                    return;
                }
                if (exporter2.pending != pendingExport2) {
                    return;
                }
                // Clearing pending first means a second kind 8 for the same export finds a
                // mismatch and returns.
                exporter2.pending = null;
                // A null message means success and replies true; otherwise the message is sent
                // under the code EXPORT_ERROR.
                if (str2 == null) {
                    pendingExport2.result.replySuccess(Boolean.TRUE);
                    return;
                } else {
                    pendingExport2.result.respond("EXPORT_ERROR", str2, null);
                    return;
                }
            case 9:
                MainActivity mainActivity = (MainActivity) this.first;
                Function0 function02 = (Function0) this.second;
                ReplyChannel replyChannel2 = (ReplyChannel) this.third;
                Set set = MainActivity.allowedCommands;
                try {
                    Object result;
                    // The function runs while holding the activity's lock, so calls made through
                    // this kind run one at a time; the outcome is delivered on the UI thread.
                    synchronized (mainActivity.lock) {
                        result = function02.invoke();
                    }
                    mainActivity.runOnUiThread(new DiagnosticsTask(replyChannel2, result, 2));
                    return;
                } catch (PyException e7) {
                    mainActivity.runOnUiThread(new ReplyTask(25, replyChannel2, e7));
                    return;
                } catch (Throwable th2) {
                    mainActivity.runOnUiThread(new ReplyTask(26, replyChannel2, th2));
                    return;
                }
            default:
                ChannelHost channelHost = (ChannelHost) this.first;
                String str3 = (String) this.second;
                MessageHandler messageHandler = (MessageHandler) this.third;
                // Records the name on the holder's plugin state, stores the handler's entry under
                // its key when one exists, and refreshes the controller in either case.
                PluginState pluginState = (PluginState) channelHost.holder.value;
                PluginController controller = pluginState.controller;
                pluginState.name = str3;
                PluginEntry entry = messageHandler.getEntry();
                if (entry != null) {
                    Registry registry = controller.registry;
                    int key = messageHandler.getKey();
                    registry.store.entries.put(key, entry);
                    // The controller is marked dirty only when an entry was stored; a null entry
                    // leaves both the registry and the flag unchanged.
                    controller.dirty = true;
                }
                controller.refresh();
                return;
        }
    }
}
