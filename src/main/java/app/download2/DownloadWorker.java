/*
 * Runs one of three background jobs as a Kotlin Function0 and hands back its result from invoke.
 * The jobs are a resumable, verified download of an update package, a check of whether a download
 * task is still the one registered under its id, and one download-management method call. The
 * update job reads and writes the UpdateManager's stage, byte counter and flags, and calls
 * notifyState as it goes. The method calls read and change DownloadManager's tasks, controls and
 * pendingRestarts collections, change each task's state under that task's monitor, and notify only
 * after the lock is released. Any Throwable leaves invoke unchanged through sneakyThrow.
 */
package app.download2;

import com.fenbenex.video_harbor.MainActivity;

import app.bridge.Host;
import app.webview.ErrorToast;
import app.sequences.FileDeleter;
import app.download.StateErrors;
import calls.MethodCall;
import app.util.ArrayUtils;
import app.readonly.ListUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Runs one of three jobs chosen by kind, and the fields' types depend on it. Kind 0 expects an
 * UpdateManager owner and downloads the update package. Kind 1 expects a
 * DownloadManager owner and a NativeDownloadTask payload. Any other kind expects a MainActivity
 * owner and a MethodCall payload and handles one download method call.
 */
public final class DownloadWorker implements Function0 {
    /**
     * invoke casts this with no instanceof check, so an owner of the wrong type for the kind
     * surfaces as a ClassCastException rethrown from invoke.
     */
    public final Object owner;
    /**
     * Kind 0 reads this as a MethodCall for its allowMobile argument, kind 1 as the task to
     * compare, and every other kind as the call to dispatch.
     */
    public final Object payload;
    /**
     * Selects the branch in invoke. Kinds 0 and 1 have their own branches, and every other value,
     * including the 2 set by the MethodCall constructor, goes to the method-call dispatcher.
     */
    public final int kind;

    /**
     * The caller picks the kind and must pass an owner and payload whose runtime types match it,
     * because nothing is checked here.
     */
    public DownloadWorker(Host host, Object handler, int kind) {
        this.kind = kind;
        this.owner = host;
        this.payload = handler;
    }

    /**
     * Fixes kind at 2, so invoke dispatches the call's method name against the activity's download
     * coordinator.
     */
    public DownloadWorker(MethodCall call, MainActivity activity) {
        this.kind = 2;
        this.payload = call;
        this.owner = activity;
    }

    @Override
    public final Object invoke() {
        // Every branch runs inside this one try, so any Throwable reaches the final catch and is
        // rethrown unchanged, including a checked IOException or JSONException from the download.
        try {
            switch (this.kind) {
                case 0: {
                    UpdateManager manager = (UpdateManager) this.owner;
                    // strictTls becomes true only when the allowMobile argument is exactly
                    // Boolean.TRUE, and a missing or false argument leaves it false. Every later
                    // activeNetwork call in this branch is passed its negation.
                    manager.strictTls = Intrinsics.areEqual(((MethodCall) this.payload).argument("allowMobile"), Boolean.TRUE);
                    // checkForUpdate runs before availableRelease is read. When availableRelease
                    // yields null, the branch reports and returns null without touching any file.
                    manager.checkForUpdate();
                    JSONObject manifest = manager.availableRelease();
                    if (manifest == null) {
                        StateErrors.fail("当前没有可下载的更新");
                        return null;
                    }
                    File apkFile = manager.apkFileFor(manifest);
                    // An already completed package for this manifest skips the download. It is
                    // verified again and deleted if verifyApk throws; otherwise it is reported as
                    // ready without calling notifyState.
                    if (apkFile.isFile()) {
                        try {
                            manager.verifyApk(apkFile, manifest);
                        } catch (Exception e) {
                            apkFile.delete();
                            throw e;
                        }
                        manager.stage = "ready";
                        return manager.getStatus();
                    }
                    // This network gate comes before any file work, so when activeNetwork returns
                    // null for the current setting nothing is opened or deleted.
                    if (manager.diagnostics.activeNetwork(!manager.strictTls) == null) {
                        ErrorToast.fail("当前网络不符合下载条件；如需使用移动网络，请重新选择");
                        return null;
                    }
                    // started is cleared before the transfer. The read loop below runs only while
                    // it stays false, so setting it elsewhere stops the copy after the current
                    // chunk and sends the branch down the paused path.
                    manager.started.set(false);
                    // The partial file name comes from the manifest's sha256, so each release
                    // digest resumes only its own partial file.
                    File partFile = new File(manager.updateDir, manifest.getString("sha256") + ".part.apk");
                    long sizeBytes = manifest.getLong("sizeBytes");
                    // A partial file longer than the expected size cannot be resumed, so it is
                    // removed. File.length returns 0 for a missing file, so existingBytes is 0
                    // after this deletion or when no partial file exists.
                    if (partFile.length() > sizeBytes) {
                        partFile.delete();
                    }
                    // existingBytes is the resume offset. Example: sizeBytes 50,000,000 with
                    // 10,000,000 already on disk needs more than 40,000,000 + 33,554,432 =
                    // 73,554,432 usable bytes in updateDir to go on.
                    long existingBytes = partFile.length();
                    // Keeps 32 MiB of headroom beyond the bytes still to be downloaded.
                    if (manager.updateDir.getUsableSpace() <= (sizeBytes - existingBytes) + 33554432L) {
                        ErrorToast.fail("存储空间不足，请清理后重试");
                        return null;
                    }
                    // The stage and counter are published before connecting, so listeners see the
                    // resume offset as progress. downloadedBytes must start at existingBytes
                    // because the size check in the loop adds each read to it.
                    manager.stage = "downloading";
                    manager.downloadedBytes = existingBytes;
                    manager.notifyState();
                    String url = manifest.getString("url");
                    // connection is reassigned if the server refuses to resume, and the finally
                    // below disconnects whichever connection is current at that point.
                    HttpURLConnection connection = manager.openConnection(url, true);
                    boolean stopped = false;
                    try {
                        if (existingBytes > 0) {
                            // Example: with 1,000 bytes on disk the request asks for bytes=1000-,
                            // meaning everything from offset 1000 to the end.
                            connection.setRequestProperty("Range", "bytes=" + existingBytes + "-");
                        }
                        // When the partial file already holds sizeBytes bytes, no response is
                        // read. Control goes straight to the length check and verification after
                        // the finally.
                        if (existingBytes != sizeBytes) {
                            int responseCode = connection.getResponseCode();
                            if (existingBytes > 0) {
                                long lastByte = sizeBytes - 1;
                                // A resume is accepted only for status 206 with a Content-Range
                                // matching the request exactly. Example: existingBytes 1000 and
                                // sizeBytes 5000 require the header bytes 1000-4999/5000, and any
                                // other status or range, such as a 200 with the whole body,
                                // triggers the restart below.
                                if (responseCode != 206 || !Intrinsics.areEqual(connection.getHeaderField("Content-Range"), "bytes " + existingBytes + "-" + lastByte + "/" + sizeBytes)) {
                                    // The server did not resume the partial file, so start over.
                                    connection.disconnect();
                                    partFile.delete();
                                    // The counter and file are reset together with existingBytes,
                                    // so the append flag and the size check treat the retry as a
                                    // fresh download. No Range header is set on the new connection
                                    // here.
                                    manager.downloadedBytes = 0L;
                                    String retryUrl = manifest.getString("url");
                                    connection = manager.openConnection(retryUrl, true);
                                    responseCode = connection.getResponseCode();
                                    existingBytes = 0;
                                }
                            }
                            // Only two outcomes pass: status 200 for a download from zero, or 206
                            // when resuming from existingBytes above zero. A 206 to a fresh
                            // request, a 200 to a resumed one, or any other status throws.
                            if ((responseCode != 200 || existingBytes != 0) && (responseCode != 206 || existingBytes <= 0)) {
                                throw new IllegalArgumentException("安装包下载失败，请重试");
                            }
                            try (InputStream inputStream = connection.getInputStream();
                                 FileOutputStream outputStream = new FileOutputStream(partFile, existingBytes > 0)) {
                                // The read buffer holds 131072 bytes, which is 128 KiB.
                                byte[] buffer = new byte[131072];
                                long lastProgressAt = 0;
                                boolean complete = false;
                                // The copy goes on while three things hold: started is false, the
                                // manager is not closed, and activeNetwork still returns a network
                                // for the current setting. If any of them fails, the loop ends
                                // with complete still false.
                                while (!manager.started.get() && !manager.closed && manager.diagnostics.activeNetwork(!manager.strictTls) != null) {
                                    int read = inputStream.read(buffer);
                                    // At end of stream the file descriptor is synced to storage
                                    // before the streams close, so the length and hash checks
                                    // below read the bytes actually written.
                                    if (read < 0) {
                                        outputStream.getFD().sync();
                                        complete = true;
                                        break;
                                    }
                                    // A body that would exceed the manifest size is rejected
                                    // before the chunk is written. Example: sizeBytes 5000,
                                    // downloadedBytes 4900 and a 200-byte read give 5100, which
                                    // throws and leaves the file at 4900 bytes.
                                    if (manager.downloadedBytes + read > sizeBytes) {
                                        throw new IllegalArgumentException("安装包大小异常");
                                    }
                                    outputStream.write(buffer, 0, read);
                                    manager.downloadedBytes += read;
                                    // Progress goes out at most once per 250 ms. lastProgressAt
                                    // starts at 0, so the first chunk always notifies.
                                    if (System.currentTimeMillis() - lastProgressAt > 250) {
                                        manager.notifyState();
                                        lastProgressAt = System.currentTimeMillis();
                                    }
                                }
                                // An interrupted copy keeps the partial file for a later resume
                                // and only marks the manager paused. The status is returned after
                                // the connection has been closed.
                                if (!complete) {
                                    manager.stage = "paused";
                                    manager.message = "更新下载已暂停";
                                    stopped = true;
                                }
                            }
                        }
                    } finally {
                        // This runs on every exit from the request block, including the throws for
                        // a bad status or an oversize body.
                        connection.disconnect();
                    }
                    if (stopped) {
                        return manager.getStatus();
                    }
                    // A stream that ended before sizeBytes bytes leaves a short file. It is kept
                    // on disk, and the branch reports and returns null.
                    if (partFile.length() != sizeBytes) {
                        ErrorToast.fail("安装包尚未完整下载，请重试");
                        return null;
                    }
                    // The verifying stage is published before verifyApk runs, so listeners see it
                    // for the length of the check.
                    manager.stage = "verifying";
                    manager.notifyState();
                    // If verification fails, the partial file is deleted so the next attempt
                    // starts from zero, and the original exception is rethrown.
                    try {
                        manager.verifyApk(partFile, manifest);
                    } catch (Exception e) {
                        partFile.delete();
                        throw e;
                    }
                    // The verified file is renamed to the apkFileFor name, which is the file the
                    // early check near the top of this branch looks for on the next run.
                    if (!partFile.renameTo(manager.apkFileFor(manifest))) {
                        StateErrors.fail("无法保存安装包，请重试");
                        return null;
                    }
                    manager.stage = "ready";
                    manager.message = "更新已下载，安装时应用可能关闭";
                    manager.notifyState();
                    return manager.getStatus();
                }
                case 1: {
                    DownloadManager coordinator = (DownloadManager) this.owner;
                    NativeDownloadTask task = (NativeDownloadTask) this.payload;
                    // Reports whether the task is no longer the entry registered under its id. The
                    // comparison is by reference, so the result is true when the map holds another
                    // object for that id or none at all.
                    return Boolean.valueOf(coordinator.tasks.get(task.taskId) != task);
                }
                default: {
                    MethodCall call = (MethodCall) this.payload;
                    MainActivity activity = (MainActivity) this.owner;
                    Set downloadMethods = MainActivity.allowedCommands;
                    String method = call.method;
                    // Dispatch is on the method name. Every named branch first requires
                    // activity.taskManager and throws the uninitialized-property exception when it
                    // is null.
                    switch (method) {
                        case "configureDownloads": {
                            DownloadManager coordinator = activity.taskManager;
                            if (coordinator == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                                throw null;
                            }
                            Boolean wifiOnlyArg = (Boolean) call.argument("wifiOnly");
                            // When the arguments are absent, wifiOnly defaults to false and
                            // autoResume to true. The Boolean casts throw ClassCastException for
                            // any value of another type.
                            boolean wifiOnly = wifiOnlyArg != null ? wifiOnlyArg.booleanValue() : false;
                            Boolean autoResumeArg = (Boolean) call.argument("autoResume");
                            boolean autoResume = autoResumeArg != null ? autoResumeArg.booleanValue() : true;
                            coordinator.onWifi = wifiOnly;
                            coordinator.autoResume = autoResume;
                            // The settings and ready are stored before reconcileTasks runs, so it
                            // sees the new values.
                            coordinator.ready = true;
                            coordinator.reconcileTasks();
                            return null;
                        }
                        case "startDownload": {
                            DownloadManager coordinator = activity.taskManager;
                            if (coordinator == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                                throw null;
                            }
                            Object arguments = call.arguments;
                            // The arguments must be a Map; anything else, including null, is
                            // reported as invalid.
                            Map request = arguments instanceof Map ? (Map) arguments : null;
                            if (request == null) {
                                ErrorToast.fail("下载参数无效。");
                                return null;
                            }
                            ConcurrentHashMap<String, NativeDownloadTask> tasks = coordinator.tasks;
                            // This is checked before any parsing, so no task is created while
                            // isUpdatePaused is true.
                            if (coordinator.isUpdatePaused()) {
                                StateErrors.fail("请先完成应用更新");
                                return null;
                            }
                            Object taskIdValue = request.get("taskId");
                            String taskId = taskIdValue != null ? taskIdValue.toString() : null;
                            if (taskId == null) {
                                taskId = "";
                            }
                            Object titleValue = request.get("title");
                            String rawTitle = titleValue != null ? titleValue.toString() : null;
                            if (rawTitle == null) {
                                rawTitle = "";
                            }
                            // A missing text field becomes an empty string. A blank title falls
                            // back to a fixed placeholder, and a blank or missing thumbnailUrl
                            // becomes null.
                            String title = StringsKt.isBlank(rawTitle) ? "未命名媒体" : rawTitle;
                            Object webpageValue = request.get("webpageUrl");
                            String webpageUrl = webpageValue != null ? webpageValue.toString() : null;
                            if (webpageUrl == null) {
                                webpageUrl = "";
                            }
                            Object thumbnailValue = request.get("thumbnailUrl");
                            String thumbnailUrl = thumbnailValue != null ? thumbnailValue.toString() : null;
                            if (thumbnailUrl == null || StringsKt.isBlank(thumbnailUrl)) {
                                thumbnailUrl = null;
                            }
                            Object formatsValue = request.get("formats");
                            // formats must be a List. Each element is parsed into a
                            // DownloadSource, and a single non-Map element aborts the whole
                            // request.
                            List formatList = formatsValue instanceof List ? (List) formatsValue : null;
                            if (formatList == null) {
                                ErrorToast.fail("缺少待下载格式。");
                                return null;
                            }
                            ArrayList<DownloadSource> formats = new ArrayList<>(ListUtils.sizeOrDefault(formatList));
                            for (Object item : formatList) {
                                Map format = item instanceof Map ? (Map) item : null;
                                if (format == null) {
                                    ErrorToast.fail("下载格式数据无效。");
                                    return null;
                                }
                                Object headersValue = format.get("headers");
                                Map headers = headersValue instanceof Map ? (Map) headersValue : null;
                                if (headers == null) {
                                    headers = MapsKt.emptyMap();
                                }
                                Iterable headerEntries = headers.entrySet();
                                // The header map's capacity comes from Kotlin's mapCapacity for
                                // the entry count, raised to at least 16. Example: 3 headers give
                                // mapCapacity 5, so 16 is used.
                                int capacity = MapsKt.mapCapacity(ListUtils.sizeOrDefault(headerEntries));
                                if (capacity < 16) {
                                    capacity = 16;
                                }
                                LinkedHashMap<String, String> headerMap = new LinkedHashMap<>(capacity);
                                for (Map.Entry entry : (Iterable<Map.Entry>) headerEntries) {
                                    // Keys and values go through String.valueOf, so a null header
                                    // value is stored as the text null. The LinkedHashMap keeps
                                    // the incoming order.
                                    headerMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                                }
                                Object formatIdValue = format.get("formatId");
                                String formatId = formatIdValue != null ? formatIdValue.toString() : null;
                                if (formatId == null) {
                                    formatId = "";
                                }
                                Object streamTypeValue = format.get("streamType");
                                String streamType = streamTypeValue != null ? streamTypeValue.toString() : null;
                                if (streamType == null) {
                                    streamType = "";
                                }
                                Object protocolValue = format.get("protocol");
                                String protocol = protocolValue != null ? protocolValue.toString() : null;
                                if (protocol == null) {
                                    protocol = "";
                                }
                                Object containerValue = format.get("container");
                                String container = containerValue != null ? containerValue.toString() : null;
                                // For container, the codecs, cookies, entityTag and lastModified,
                                // both a missing value and the literal string null become Java
                                // null. formatId, streamType, protocol and resourceUrl fall back
                                // to empty strings instead.
                                if (container == null || container.equals("null")) {
                                    container = null;
                                }
                                Object widthValue = format.get("width");
                                // Numeric fields are taken only from Number values and narrowed,
                                // so a width of 1080.9 becomes 1080. A number sent as a string
                                // yields null.
                                Integer width = widthValue instanceof Number ? Integer.valueOf(((Number) widthValue).intValue()) : null;
                                Object heightValue = format.get("height");
                                Integer height = heightValue instanceof Number ? Integer.valueOf(((Number) heightValue).intValue()) : null;
                                Object videoCodecValue = format.get("videoCodec");
                                String videoCodec = videoCodecValue != null ? videoCodecValue.toString() : null;
                                if (videoCodec == null || videoCodec.equals("null")) {
                                    videoCodec = null;
                                }
                                Object audioCodecValue = format.get("audioCodec");
                                String audioCodec = audioCodecValue != null ? audioCodecValue.toString() : null;
                                if (audioCodec == null || audioCodec.equals("null")) {
                                    audioCodec = null;
                                }
                                Object bitrateValue = format.get("bitrateKbps");
                                Double bitrateKbps = bitrateValue instanceof Number ? Double.valueOf(((Number) bitrateValue).doubleValue()) : null;
                                Object audioBitrateValue = format.get("audioBitrateKbps");
                                Double audioBitrateKbps = audioBitrateValue instanceof Number ? Double.valueOf(((Number) audioBitrateValue).doubleValue()) : null;
                                Object resourceUrlValue = format.get("resourceUrl");
                                String resourceUrl = resourceUrlValue != null ? resourceUrlValue.toString() : null;
                                if (resourceUrl == null) {
                                    resourceUrl = "";
                                }
                                Object cookiesValue = format.get("cookies");
                                String cookies = cookiesValue != null ? cookiesValue.toString() : null;
                                if (cookies == null || cookies.equals("null")) {
                                    cookies = null;
                                }
                                Object estimatedBytesValue = format.get("estimatedBytes");
                                Long estimatedBytes = estimatedBytesValue instanceof Number ? Long.valueOf(((Number) estimatedBytesValue).longValue()) : null;
                                Object chunkSizeValue = format.get("httpChunkSizeBytes");
                                Long httpChunkSizeBytes = chunkSizeValue instanceof Number ? Long.valueOf(((Number) chunkSizeValue).longValue()) : null;
                                Object entityTagValue = format.get("entityTag");
                                String entityTag = entityTagValue != null ? entityTagValue.toString() : null;
                                if (entityTag == null || entityTag.equals("null")) {
                                    entityTag = null;
                                }
                                Object lastModifiedValue = format.get("lastModified");
                                String lastModified = lastModifiedValue != null ? lastModifiedValue.toString() : null;
                                if (lastModified == null || lastModified.equals("null")) {
                                    lastModified = null;
                                }
                                formats.add(new DownloadSource(formatId, streamType, protocol, container, width, height, videoCodec,
                                        audioCodec, bitrateKbps, audioBitrateKbps, resourceUrl, headerMap, cookies, estimatedBytes,
                                        httpChunkSizeBytes, entityTag, lastModified));
                            }
                            // The task id is checked only after all formats are parsed, so a
                            // malformed format is reported before a missing id.
                            if (StringsKt.isBlank(taskId)) {
                                ErrorToast.fail("缺少任务 ID。");
                                return null;
                            }
                            int formatCount = formats.size();
                            // Exactly one or two formats are accepted. Example: an empty list or
                            // three formats are rejected here.
                            if (formatCount < 1 || formatCount >= 3) {
                                ErrorToast.fail("一次任务只支持一个直连格式或一组音视频格式。");
                                return null;
                            }
                            // Each source goes through DownloadManager.validateSource before the
                            // pairing rule below is applied.
                            for (int index = 0; index < formats.size(); index++) {
                                DownloadManager.validateSource(formats.get(index));
                            }
                            // A pair of formats must be one video-only and one audio-only stream.
                            if (formats.size() == 2) {
                                // With exactly two entries, needing at least one videoOnly and at
                                // least one audioOnly means one of each. Two videoOnly streams
                                // fail the audio check.
                                boolean hasVideo = false;
                                for (int index = 0; index < formats.size(); index++) {
                                    if (formats.get(index).streamType.equals("videoOnly")) {
                                        hasVideo = true;
                                        break;
                                    }
                                }
                                if (!hasVideo) {
                                    ErrorToast.fail("分离格式缺少视频流。");
                                    return null;
                                }
                                boolean hasAudio = false;
                                for (int index = 0; index < formats.size(); index++) {
                                    if (formats.get(index).streamType.equals("audioOnly")) {
                                        hasAudio = true;
                                        break;
                                    }
                                }
                                if (!hasAudio) {
                                    ErrorToast.fail("分离格式缺少音频流。");
                                    return null;
                                }
                            }
                            // A duplicate id is refused rather than replacing the existing task.
                            if (tasks.get(taskId) != null) {
                                ErrorToast.fail("任务 ID 已存在。");
                                return null;
                            }
                            long now = System.currentTimeMillis();
                            // The new task starts QUEUED with equal created and updated times,
                            // zero bytes downloaded and a total from sumSizes over the formats.
                            // The remaining optional fields start empty.
                            NativeDownloadTask task = new NativeDownloadTask(taskId, title, webpageUrl, thumbnailUrl, formats, now, now,
                                    TaskStatus.QUEUED, 0L, DownloadManager.sumSizes(formats),
                                    null, null, null, null, null, null, null, 0, null);
                            // The task is registered before notifyTaskChanged and startTask, so
                            // both find it under its id. The returned info is taken after
                            // startTask has run.
                            tasks.put(taskId, task);
                            coordinator.notifyTaskChanged(task);
                            coordinator.startTask(task);
                            return task.toTaskInfo();
                        }
                        case "listTasks": {
                            DownloadManager coordinator = activity.taskManager;
                            if (coordinator == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                                throw null;
                            }
                            Collection collection = coordinator.tasks.values();
                            // Tasks are copied into a new list ordered by RecordComparator(0) and
                            // converted with toTaskInfo; the map itself is left as it is.
                            Iterable sorted = CollectionsKt.sortedWith(collection, new RecordComparator(0));
                            ArrayList list = new ArrayList<>(ListUtils.sizeOrDefault(sorted));
                            for (NativeDownloadTask task : (Iterable<NativeDownloadTask>) sorted) {
                                list.add(task.toTaskInfo());
                            }
                            return list;
                        }
                        case "pauseTask": {
                            DownloadManager coordinator = activity.taskManager;
                            if (coordinator == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                                throw null;
                            }
                            // The task is resolved through getTask. Its state changes under the
                            // task's own monitor, and notifyTaskChanged runs only after that lock
                            // is released.
                            String taskId = MainActivity.getTaskId(call);
                            NativeDownloadTask task = coordinator.getTask(taskId);
                            synchronized (task) {
                                TaskStatus state = task.state;
                                // A task can be paused when it is queued or downloading. A task
                                // that is already paused can be paused again only when the reason
                                // is one of the automatic ones (those reconcileTasks resumes, "update"
                                // included), which turns it into a manual pause.
                                if (state != TaskStatus.QUEUED && state != TaskStatus.DOWNLOADING && (state != TaskStatus.PAUSED
                                        || !ArrayUtils.setOf(new String[]{"network", "wifi", "restart", "initializing", "update"})
                                        .contains(task.pauseReason))) {
                                    throw new IllegalArgumentException("当前状态不能暂停。");
                                }
                                // Removing the pending restart stops a resume that was waiting on
                                // a worker from reviving the task. A live worker, if it has a
                                // control entry, is told through it to stop with PAUSE.
                                coordinator.pendingRestarts.remove(taskId);
                                AtomicReference<StopMode> control = coordinator.controls.get(taskId);
                                if (control != null) {
                                    control.set(StopMode.PAUSE);
                                }
                                // Example: a task paused with reason wifi becomes paused with
                                // reason manual, while one already paused manually throws above
                                // instead.
                                task.state = TaskStatus.PAUSED;
                                task.pauseReason = "manual";
                                task.errorMessage = null;
                                task.updatedAtEpochMs = System.currentTimeMillis();
                            }
                            coordinator.notifyTaskChanged(task);
                            return task.toTaskInfo();
                        }
                        case "resumeTask": {
                            DownloadManager coordinator = activity.taskManager;
                            if (coordinator == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                                throw null;
                            }
                            String taskId = MainActivity.getTaskId(call);
                            if (coordinator.isUpdatePaused()) {
                                StateErrors.fail("请先完成应用更新");
                                return null;
                            }
                            NativeDownloadTask task = coordinator.getTask(taskId);
                            synchronized (task) {
                                TaskStatus state = task.state;
                                // Resuming a queued or downloading task changes nothing and
                                // returns its current info without notifying.
                                if (state == TaskStatus.QUEUED || state == TaskStatus.DOWNLOADING) {
                                    return task.toTaskInfo();
                                }
                                if (state != TaskStatus.PAUSED && state != TaskStatus.FAILED) {
                                    throw new IllegalArgumentException("当前状态不能继续。");
                                }
                                // retry is true only for a FAILED task whose webpageUrl passes
                                // isYouTubeUrl. Only such a task's id is added to cancelledIds.
                                boolean retry = state == TaskStatus.FAILED && DownloadManager.isYouTubeUrl(task.webpageUrl);
                                // Paused and failed tasks both go back to QUEUED, with the pause
                                // reason and error message cleared.
                                task.state = TaskStatus.QUEUED;
                                task.pauseReason = null;
                                task.errorMessage = null;
                                task.updatedAtEpochMs = System.currentTimeMillis();
                                if (retry) {
                                    coordinator.cancelledIds.add(taskId);
                                }
                                // A task still being stopped is restarted once its worker finishes.
                                if (coordinator.controls.get(taskId) != null) {
                                    coordinator.pendingRestarts.add(taskId);
                                } else {
                                    coordinator.startTask(task);
                                }
                            }
                            coordinator.notifyTaskChanged(task);
                            return task.toTaskInfo();
                        }
                        case "cancelTask": {
                            DownloadManager coordinator = activity.taskManager;
                            if (coordinator == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                                throw null;
                            }
                            String taskId = MainActivity.getTaskId(call);
                            NativeDownloadTask task = coordinator.getTask(taskId);
                            boolean reset;
                            synchronized (task) {
                                // Only active or paused tasks can be cancelled; every other state
                                // throws.
                                if (!DownloadManager.ACTIVE_STATUSES.contains(task.state) && task.state != TaskStatus.PAUSED) {
                                    throw new IllegalArgumentException("当前状态不能取消。");
                                }
                                AtomicReference<StopMode> control = coordinator.controls.get(taskId);
                                coordinator.pendingRestarts.remove(taskId);
                                if (control != null) {
                                    control.set(StopMode.CANCEL);
                                }
                                // With a worker still holding a control, that control is set to
                                // CANCEL and the progress fields and files are left alone. Without
                                // one, the counters are reset here and the task directory is
                                // deleted after the lock is released.
                                reset = control == null;
                                task.state = TaskStatus.CANCELLED;
                                task.errorMessage = null;
                                if (reset) {
                                    task.downloadedBytes = 0L;
                                    task.completedUnits = null;
                                    task.totalUnits = null;
                                }
                                task.updatedAtEpochMs = System.currentTimeMillis();
                            }
                            if (reset) {
                                // The directory is deleted outside the synchronized block, once
                                // the state is already CANCELLED.
                                FileDeleter.deleteRecursively(coordinator.taskDir(taskId));
                            }
                            coordinator.notifyTaskChanged(task);
                            return task.toTaskInfo();
                        }
                        case "deleteTask": {
                            DownloadManager coordinator = activity.taskManager;
                            if (coordinator == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                                throw null;
                            }
                            String taskId = MainActivity.getTaskId(call);
                            Boolean deleteFileArg = (Boolean) call.argument("deleteFile");
                            // deleteFile defaults to true, so an absent argument also removes the
                            // output at destinationUri.
                            boolean deleteFile = deleteFileArg != null ? deleteFileArg.booleanValue() : true;
                            ConcurrentHashMap<String, NativeDownloadTask> tasks = coordinator.tasks;
                            NativeDownloadTask task = coordinator.getTask(taskId);
                            // Deletion is refused while the task is active, and also while its
                            // worker still holds a control entry.
                            if (DownloadManager.ACTIVE_STATUSES.contains(task.state)) {
                                ErrorToast.fail("请先暂停或取消任务。");
                                return null;
                            }
                            if (coordinator.controls.get(taskId) != null) {
                                ErrorToast.fail("任务正在停止，请稍后再删除。");
                                return null;
                            }
                            // The two-argument remove succeeds only if taskId still maps to this
                            // same task object, so a task replaced since getTask is not removed.
                            if (!tasks.remove(taskId, task)) {
                                StateErrors.fail("任务状态已经变化，请重试。");
                                return null;
                            }
                            // Any failure while deleting files or persisting puts the task back,
                            // unless another task has taken the id in the meantime, and rethrows.
                            // On success the call returns null.
                            try {
                                if (deleteFile) {
                                    String destinationUri = task.destinationUri;
                                    if (destinationUri != null) {
                                        coordinator.deleteUri(destinationUri);
                                    }
                                }
                                String localThumbnailUri = task.localThumbnailUri;
                                if (localThumbnailUri != null) {
                                    coordinator.deleteFileUri(localThumbnailUri);
                                }
                                FileDeleter.deleteRecursively(coordinator.taskDir(taskId));
                                coordinator.persistTasks();
                                return null;
                            } catch (Throwable th) {
                                tasks.putIfAbsent(taskId, task);
                                throw th;
                            }
                        }
                        default:
                            // Reached by any method name that no case above handles.
                            throw new IllegalStateException(("Unreachable download method: " + method).toString());
                    }
                }
            }
        } catch (Throwable thrown) {
            // The Throwable is passed through unchanged rather than wrapped, because
            // Function0.invoke declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from invoke() without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...), and no
        // value is ever returned.
        throw (T) thrown;
    }
}
