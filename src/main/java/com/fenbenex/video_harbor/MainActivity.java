/*
 * Hosts the Flutter UI and wires it to the native download, export and update managers.
 * configureFlutterEngine builds the managers and registers every method and event channel. Shared
 * plain text arriving by intent is pushed to the shared-text listener, or held in
 * pendingSharedText until one exists. Export save-location results go back to the exporter, and
 * resume and pause toggle the update manager's paused flag. onDestroy stops all three managers,
 * pausing and persisting any active download first.
 */
package com.fenbenex.video_harbor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import android.os.Bundle;

import app.channel2.CallbackRunnable;
import app.channel2.ReplyChannel;

import app.download.DownloadStore;

import app.download2.DocumentExporter;
import app.download2.DownloadManager;
import app.download2.JsBridgeHandler;
import app.download2.FormatParser;
import app.download2.FormatSelector;
import app.download2.NativeDownloadTask;
import app.download2.NetworkConnector;
import app.download2.PendingExport;
import app.download2.StopMode;
import app.download2.TaskStatus;
import app.download2.RuntimeInfoTask;
import app.download2.UpdateManager;

import app.webview.CallbackTask;
import app.webview.ErrorToast;
import app.webview.PigeonHandler;

import base.BaseActivity;
import base.FlutterEngine;

import calls.MethodCall;

import kotlin.collections.ArraysKt;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import events.EventSink;

import messenger.BinaryMessenger;
import messenger.EventChannel;
import messenger.MethodChannel;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import app.text.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class MainActivity extends BaseActivity {
    public static final Set<String> allowedCommands = ArraysKt.toSet(new String[]{
        "configureDownloads", "startDownload", "listTasks", "pauseTask",
        "resumeTask", "cancelTask", "deleteTask"
    });
    public DownloadManager taskManager;
    public DocumentExporter exportManager;
    public UpdateManager downloader;
    public EventSink intentListener;
    /**
     * Holds at most one shared text until a listener exists; a later share that arrives with no
     * listener overwrites it.
     */
    public String pendingSharedText;
    /**
     * Each single-thread executor runs its tasks one at a time in submission order; both are
     * stopped with shutdownNow in onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ExecutorService exportExecutor = Executors.newSingleThreadExecutor();
    public final Object lock = new Object();

    /** Channel names the Dart UI uses; the code fixes none, so they are chosen here and listed in the README. */
    public static final String[] BRIDGE_CHANNELS = {
        "video_harbor/identity", "video_harbor/share", "video_harbor/downloads", "video_harbor/parser"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A share that launches the app is kept for getInitialSharedText.
        this.pendingSharedText = MainActivity.getSharedText(getIntent());
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the managers (the download manager first: the updater's constructor reads it) and
     * registers every channel the Dart UI talks to.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getBinaryMessenger();
        this.taskManager = new DownloadManager(this, new FormatParser(this));
        this.exportManager = new DocumentExporter(this);
        this.downloader = new UpdateManager(this, this.taskManager, new RuntimeInfoTask(0, this));
        // A weak reference lets the install receiver reach the manager without keeping the
        // activity alive; onDestroy clears it.
        UpdateManager.instance = new WeakReference(this.downloader);
        // Each channel's index in BRIDGE_CHANNELS is passed as the handler kind, so reordering
        // that array changes which handler serves which channel.
        for (int kind = 0; kind < BRIDGE_CHANNELS.length; kind++) {
            new MethodChannel(messenger, BRIDGE_CHANNELS[kind]).setMethodCallHandler(new JsBridgeHandler(this, kind));
        }
        new MethodChannel(messenger, "video_harbor/update").setMethodCallHandler(new PigeonHandler(20, this.downloader));
        // Diagnostics calls are handed to exportExecutor, so they run off the main thread, one
        // after another.
        new MethodChannel(messenger, "video_harbor/diagnostics").setMethodCallHandler((call, result) ->
            this.exportExecutor.execute(new CallbackRunnable(this, call, FormatSelector.INSTANCE.getInstance(getApplicationContext()), result, 5)));
        new EventChannel(messenger, "video_harbor/shared_text").setStreamHandler(new DownloadStore(4, this));
        new EventChannel(messenger, "video_harbor/download_events").setStreamHandler(this.taskManager);
        new EventChannel(messenger, "video_harbor/update_state").setStreamHandler(this.downloader);
        app.bridge.InstanceManagerHolder.register(messenger);
    }

    public static String getSharedText(Intent sourceIntent) {
        // Only an ACTION_SEND intent whose type is exactly "text/plain" qualifies. A null intent
        // yields a null action, and the short-circuit keeps getType from being called on it. A
        // share whose text is "  " also returns null, because blank text is rejected.
        if (!Intrinsics.areEqual(sourceIntent != null ? sourceIntent.getAction() : null, Intent.ACTION_SEND) || !Intrinsics.areEqual(sourceIntent.getType(), "text/plain")) {
            return null;
        }
        String text = sourceIntent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null || StringUtils.isBlank(text)) return null;
        return text;
    }

    public static String optTrimmedString(String name, JSONObject values) {
        // A missing key gives an empty string from optString. That, any other blank value and the
        // literal text "null" all return null; other values are returned as read, without
        // trimming.
        String value = values.optString(name);
        if (StringUtils.isBlank(value) || value.equals("null")) return null;
        return value;
    }

    public static String getTaskId(MethodCall call) {
        // A null or blank taskId is reported through ErrorToast.fail, and null is returned if that
        // call returns, so callers must check for null.
        String value = (String)call.argument("taskId");
        if (value != null && !StringUtils.isBlank(value)) return value;
        ErrorToast.fail("缺少下载任务 ID。");
        return null;
    }

    public PyObject getPythonModule() {
        // The Python runtime is started on the first call; later calls only look up the
        // video_harbor_parser module.
        if (!Python.isStarted()) Python.start(new AndroidPlatform(getApplicationContext()));
        PyObject module = Python.getInstance().getModule("video_harbor_parser");
        return module;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only request code 8204 with an exporter present is handled here; other results go to the
        // superclass. With no pending export, the result is dropped.
        if (this.exportManager != null && requestCode == 8204) {
            PendingExport pending = this.exportManager.pending;
            if (pending == null) return;
            ReplyChannel reply = pending.result;

            Uri uri = resultData != null ? resultData.getData() : null;
            // A confirmed pick with a content URI hands the export to the exporter's own executor
            // and leaves pending set for that task. Every other outcome clears pending before
            // replying.
            if (resultCode == Activity.RESULT_OK && uri != null) {
                if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                    this.exportManager.pending = null;
                    reply.respond("EXPORT_ERROR", "系统返回的保存位置无效。", null);
                    return;
                }
                this.exportManager.executor.execute(new CallbackTask(pending, this.exportManager, uri, 7));
                return;
            }
            // Cancelling the picker or returning no URI answers the Dart call with false rather
            // than an error.
            this.exportManager.pending = null;
            reply.replySuccess(Boolean.FALSE);
            return;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The update manager is closed and detached first, then the pending export is answered and the
     * exporter stopped. Last, active downloads are paused and saved before their pools shut down.
     */
    @Override
    public void onDestroy() {
        AtomicReference<StopMode> control;
        if (this.downloader != null) {
            this.downloader.closed = true;
            this.downloader.started.set(true);
            this.downloader.eventSink = null;
            NetworkConnector updateNetwork = this.downloader.diagnostics;
            updateNetwork.connectivity.unregisterNetworkCallback(updateNetwork.callback);
            this.downloader.worker.shutdown();
            // Cleared only while it still points at this activity's manager, so a manager
            // published by a newer activity is kept.
            if (UpdateManager.instance.get() == this.downloader) {
                UpdateManager.instance = new WeakReference(null);
            }
        }
        if (this.exportManager != null) {
            this.exportManager.active = true;
            PendingExport pending = this.exportManager.pending;
            // An unfinished export gets an EXPORT_INTERRUPTED reply before shutdownNow tries to
            // interrupt its running task.
            if (pending != null) {
                ReplyChannel reply = pending.result;

                reply.respond("EXPORT_INTERRUPTED", "应用已关闭，导出中断。", null);
            }
            this.exportManager.pending = null;
            this.exportManager.executor.shutdownNow();
        }
        if (this.taskManager != null) {
            this.taskManager.released = true;
            this.taskManager.pendingRestarts.clear();
            NetworkConnector taskNetwork = this.taskManager.connector;
            taskNetwork.connectivity.unregisterNetworkCallback(taskNetwork.callback);
            // Only tasks in ACTIVE_STATUSES change: their stop control is set to PAUSE, and under
            // the task's own lock the state becomes PAUSED with reason "restart" and a fresh
            // timestamp. A finished task is left as is.
            for (NativeDownloadTask task : taskManager.tasks.values()) {
                boolean active = DownloadManager.ACTIVE_STATUSES.contains(task.state);
                if (!active) continue;

                control = this.taskManager.controls.get(task.taskId);
                if (control != null) {
                    control.set(StopMode.PAUSE);
                }
                synchronized (task) {
                    task.state = TaskStatus.PAUSED;
                    task.pauseReason = "restart";
                    task.updatedAtEpochMs = System.currentTimeMillis();
                }
            }
            // Tasks are persisted before the pools stop, so the saved list already records the
            // paused states.
            this.taskManager.persistTasks();
            this.taskManager.downloadPool.shutdownNow();
            this.taskManager.scanExecutor.shutdownNow();
        }
        executor.shutdownNow();
        // The diagnostics calls' executor (configureFlutterEngine) stops with the activity too.
        exportExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent sourceIntent) {
        super.onNewIntent(sourceIntent);
        // setIntent makes later getIntent calls return this intent rather than the launching one.
        this.setIntent(sourceIntent);
        String text = MainActivity.getSharedText(sourceIntent);
        if (text != null) {
            EventSink listener = this.intentListener;
            if (listener == null) {
                this.pendingSharedText = text;
                return;
            }
            listener.success(text);
        }
    }

    @Override
    public void onPause() {
        if (this.downloader != null) {
            // The install receiver opens the confirmation screen only while paused is true, which
            // holds from onResume until here.
            this.downloader.paused = false;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.downloader != null) {
            this.downloader.paused = true;
            // The refresh is skipped while the manager is busy; the state is pushed and notified
            // either way.
            if (!this.downloader.busy.get()) {
                this.downloader.refreshState(false);
            }
            this.downloader.pushState();
            this.downloader.notifyState();
        }
    }
}
