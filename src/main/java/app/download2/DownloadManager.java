/*
 * Runs a persistent queue of media downloads. Tasks are loaded from an encrypted preference entry,
 * fetched on a two-thread pool over HTTP (plain, range-chunked or HLS), merged or given a seek
 * index when needed, copied into an app folder under external Movies, and published to a listener.
 * Each running task owns an AtomicReference<StopMode> in controls, and workers poll it through
 * checkCancelled, so pause and cancel requests surface as exceptions that runTask maps to task
 * states. Task fields change under the task's own monitor, and most changes go through
 * notifyTaskChanged, which saves the whole map and posts a snapshot to the main looper.
 * canDownload combines readiness, update state and network state; reconcileTasks, startTask and
 * pauseTask use it to park or resume tasks with a pause reason.
 */
package app.download2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.bridge.Host;
import app.builders.ResultList;
import app.closeables.StreamUtils;
import app.download.DownloadStore;
import app.download.StateErrors;
import app.download.Messages;
import app.errors.UnmatchedBranchException;
import app.helpers.ListHelpers;
import app.lang.Equality;
import app.lang.Holder;
import app.lazy.FilteringSequence;
import app.lazy.FilteringSequenceIterator;
import app.media.Mp4Remuxer;
import app.readonly.CollectionUtils;
import app.readonly.EmptyCollections;
import app.readonly.ListFactory;
import app.readonly.ListSequence;
import app.readonly.ListUtils;
import app.regex.MatcherResult;
import app.result.FailureWrapper;
import app.result.ResultUtils;
import app.sequences.DistinctIterator;
import app.sequences.FileDeleter;
import app.sequences.MappingSequence;
import app.text.Encodings;
import app.text.NumberUtils;
import app.text.StringOps;
import app.text.StringUtils;
import app.util.ArrayUtils;
import app.util.LatchAction;
import app.webview.CallbackTask;
import app.webview.ErrorToast;
import app.webview.MapperFunction;
import app.webview.PromptCallback;

import com.fenbenex.video_harbor.MainActivity;

import events.EventSink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadManager implements Host {
    /**
     * HTTP codes (401, 403, 404, 410) after which downloadAllSources may re-resolve a YouTube
     * page's sources instead of failing. At most two such refreshes happen per run, counting the
     * one runTask may do before it starts.
     */
    public static final Set REFRESH_STATUS_CODES;
    /**
     * States in which a task counts as in flight: QUEUED, DOWNLOADING and MERGING. The constructor
     * demotes loaded tasks in these states to PAUSED, because no worker can be running them after
     * a process start. pauseAllAndPersist pauses tasks in these states too.
     */
    public static final Set ACTIVE_STATUSES;
    public final Context context;
    public final FormatParser sourceResolver;
    public final NetworkConnector connector;
    /**
     * Backing store for the task list. Its value field is used as SharedPreferences. The
     * constructor reads it while holding the store's monitor.
     */
    public final DownloadStore taskStore;
    /**
     * Every known task, keyed by taskId. persistTasks writes all of its values each time.
     * backfillThumbnails and markOpened compare the stored object by identity, to detect a task
     * that was replaced while they worked unlocked.
     */
    public final ConcurrentHashMap<String, NativeDownloadTask> tasks;
    /**
     * Holds an entry only while a worker owns the task. startTask adds it with putIfAbsent, so a
     * second start for the same id is refused. releaseControl removes it only if the reference
     * still matches. pauseAllAndPersist treats a non-empty map as a worker still busy.
     */
    public final ConcurrentHashMap<String, AtomicReference<StopMode>> controls;
    /**
     * runTask removes its task id from this set. When the id was present, sources are refreshed
     * before downloading, and that refresh counts as the first of the two allowed.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> cancelledIds;
    /**
     * Task ids whose restart waits until the current worker lets go of its control. releaseControl
     * consumes the entry. pauseAllAndPersist clears the whole set so nothing restarts during an
     * update.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> pendingRestarts;
    /**
     * Fixed at two threads, so at most two pool jobs run at once. pauseAllAndPersist and the
     * constructor each queue exactly two jobs to match this size.
     */
    public final ExecutorService downloadPool;
    /**
     * Single thread for the scan job, so scans never overlap. scanRunning decides whether a new
     * job is submitted.
     */
    public final ExecutorService scanExecutor;
    /**
     * True from the moment a scan job is submitted. scheduleScan resets it only when the executor
     * refuses the job.
     */
    public final AtomicBoolean scanRunning;
    /**
     * Set on every scheduleScan call, even when no job is submitted because one is already
     * running.
     */
    public final AtomicBoolean scanRequested;
    public final Handler mainHandler;
    /**
     * Monitor for creating the export folder and reserving a file name, so that two workers
     * finishing together cannot pick the same name.
     */
    public final Object storageLock;
    /**
     * Event sink set by onListen and cleared by onCancel.
     */
    public volatile EventSink listener;
    /**
     * Once true, startTask, scheduleScan and reconcileTasks do nothing, backfillThumbnails stops,
     * and releaseControl no longer restarts tasks.
     */
    public volatile boolean released;
    /**
     * Until true, canDownload is false and pauseTask gives the reason "initializing".
     * reconcileTasks does nothing before this is set.
     */
    public volatile boolean ready;
    /**
     * When true, reconcileTasks restarts tasks that were paused for network, wifi, restart or
     * update. Tasks paused for "initializing" are restarted regardless of this flag.
     */
    public volatile boolean autoResume;
    /**
     * Passed to the connector when it opens connections and checks for an active network. It also
     * selects the "wifi" pause reason over "network".
     */
    public volatile boolean onWifi;
    /**
     * Epoch milliseconds. isUpdatePaused stays true until the current time passes this value.
     */
    public volatile long refreshBlockedUntil;
    /**
     * Set by pauseAllAndPersist and never cleared here. While it is true, isUpdatePaused and so
     * canDownload block all starts.
     */
    public volatile boolean installing;

    static {
        TaskStatus[] statuses = new TaskStatus[3];
        TaskStatus downloading = TaskStatus.DOWNLOADING;
        TaskStatus merging = TaskStatus.MERGING;
        statuses[0] = TaskStatus.QUEUED;
        statuses[1] = downloading;
        statuses[2] = merging;
        ACTIVE_STATUSES = ArrayUtils.setOf(statuses);
        REFRESH_STATUS_CODES = ArrayUtils.setOf(new Integer[]{401, 403, 404, 410});
    }

    /**
     * Loads the saved tasks, parks any that were mid-flight, saves the result, warms the pool and
     * schedules a scan. The manager is not ready yet, so tasks stay parked until ready is set and
     * reconcileTasks runs.
     */
    public DownloadManager(MainActivity context, FormatParser sourceResolver) {
        this.context = context;
        this.sourceResolver = sourceResolver;
        this.taskStore = new DownloadStore(context);
        this.tasks = new ConcurrentHashMap<>();
        this.controls = new ConcurrentHashMap<>();
        this.cancelledIds = ConcurrentHashMap.newKeySet();
        this.pendingRestarts = ConcurrentHashMap.newKeySet();
        this.downloadPool = Executors.newFixedThreadPool(2);
        this.scanExecutor = Executors.newSingleThreadExecutor();
        this.scanRunning = new AtomicBoolean(false);
        this.scanRequested = new AtomicBoolean(false);
        Looper mainLooper = Looper.getMainLooper();
        this.mainHandler = new Handler(mainLooper);
        this.storageLock = new Object();
        this.autoResume = true;
        RuntimeInfoTask callback = new RuntimeInfoTask(2, this);
        this.connector = new NetworkConnector(context, callback);
        Iterable loaded;
        // The preference read and the cleanup after a failure both happen under the store's
        // monitor. That way the clean-up cannot interleave with another reader or writer that
        // locks the same object.
        synchronized (taskStore) {
            String encoded = ((SharedPreferences) taskStore.value).getString("encrypted_tasks", null);
            if (encoded == null) {
                loaded = EmptyCollections.LIST;
            } else {
                Object result;
                try {
                    // Stored payload: 12-byte IV followed by the AES-GCM cipher text.
                    byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
                    // A payload of 12 bytes or fewer holds no cipher text after the IV, so it
                    // counts as corrupt and takes the failure path below.
                    if (payload.length <= 12) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    ArrayUtils.checkRange(12, payload.length);
                    byte[] iv = Arrays.copyOfRange(payload, 0, 12);
                    int length = payload.length;
                    ArrayUtils.checkRange(length, payload.length);
                    byte[] cipherText = Arrays.copyOfRange(payload, 12, length);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // With a 128-bit tag, doFinal checks the authentication tag at the end of the
                    // cipher text and throws if the data or key does not match. That throw lands
                    // in the catch and clears the stored entry.
                    cipher.init(Cipher.DECRYPT_MODE, DownloadStore.getOrCreateKey(), new GCMParameterSpec(128, iv));
                    byte[] plain = cipher.doFinal(cipherText);
                    Charset charset = Encodings.UTF_8;
                    String json = new String(plain, charset);
                    JSONArray array = new JSONArray(json);
                    // One malformed element makes taskFromJson throw, which discards the whole
                    // list, not just that task.
                    ResultList builder = new ResultList(10);
                    int count = array.length();
                    for (int index = 0; index < count; index++) {
                        JSONObject jsonObject = array.getJSONObject(index);
                        builder.add(ListHelpers.taskFromJson(jsonObject));
                    }
                    result = ListHelpers.build(builder);
                } catch (Throwable e) {
                    result = new FailureWrapper(e);
                }
                // Any decode, decrypt or parse failure removes the stored entry, so the next start
                // does not hit the same bad payload, and the task list starts empty.
                if (ResultUtils.exceptionOrNull(result) != null) {
                    ((SharedPreferences) taskStore.value).edit().remove("encrypted_tasks").apply();
                    result = EmptyCollections.LIST;
                }
                loaded = (List) result;
            }
        }
        // Queued, downloading or merging tasks are turned into PAUSED with reason "restart" and a
        // restart message. reconcileTasks can resume them once downloads are allowed and
        // autoResume is on.
        for (NativeDownloadTask task : (Iterable<NativeDownloadTask>) loaded) {
            if (ACTIVE_STATUSES.contains(task.state)) {
                task.state = TaskStatus.PAUSED;
                task.pauseReason = "restart";
                task.errorMessage = "\u5e94\u7528\u4e0a\u6b21\u9000\u51fa\u65f6\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210\uff0c\u53ef\u70b9\u51fb\u7ee7\u7eed\u3002";
                task.updatedAtEpochMs = System.currentTimeMillis();
            }
            // The MIME type of a completed task is recomputed. Two or more sources mean a merged
            // MP4. A single source maps its container through mapContainer and guessMimeType, for
            // example container "m4a" with streamType audioOnly gives audio/mp4. An empty source
            // list keeps the stored type.
            if (task.state == TaskStatus.COMPLETED) {
                String mimeType;
                if (task.sources.size() > 1) {
                    mimeType = "video/mp4";
                } else {
                    List sources = task.sources;
                    DownloadSource first = (DownloadSource) (sources.isEmpty() ? null : sources.get(0));
                    mimeType = first != null ? guessMimeType(mapContainer(first.container), first.streamType)
                            : task.mimeType;
                }
                task.mimeType = mimeType;
            }
            tasks.put(task.taskId, task);
        }
        // Saving at once writes back the demoted states and the recomputed MIME types before any
        // worker runs.
        persistTasks();
        // One short start-up job per pool thread (it names the thread and returns at once).
        downloadPool.execute(new CoordinatorAction(this, 0));
        downloadPool.execute(new CoordinatorAction(this, 1));
        scheduleScan();
    }

    /**
     * source configures the extractor, usually by setting its data source, and is called inside
     * the try. Any failure there or while reading tracks gives null. Release has its own try, so a
     * release error cannot replace the result. Example: tracks video/avc and audio/mp4a-latm give
     * "H.264 · AAC".
     */
    public static String readCodecSummary(Function1 source) {
        MediaExtractor extractor = new MediaExtractor();
        String summary = null;
        try {
            source.invoke(extractor);
            ArrayList videoCodecs = new ArrayList<>();
            ArrayList audioCodecs = new ArrayList<>();
            int trackCount = extractor.getTrackCount();
            for (int index = 0; index < trackCount; index++) {
                String mime = extractor.getTrackFormat(index).getString("mime");
                if (mime != null) {
                    String label = codecLabel(mime);
                    if (label != null) {
                        // Tracks whose MIME type is neither video/ nor audio/, such as subtitles,
                        // are dropped even when codecLabel gives them a label. Duplicates are
                        // skipped, so two AAC tracks show once.
                        if (StringOps.startsWith(mime, "video/", false) && !videoCodecs.contains(label)) {
                            videoCodecs.add(label);
                        } else if (StringOps.startsWith(mime, "audio/", false) && !audioCodecs.contains(label)) {
                            audioCodecs.add(label);
                        }
                    }
                }
            }
            String joined = CollectionUtils.joinToString(CollectionUtils.plus(videoCodecs, audioCodecs), " \u00b7 ",
                    null, null, null, 62);
            if (!StringUtils.isBlank(joined)) {
                summary = joined;
            }
        } catch (Throwable ignored) {
        }
        try {
            extractor.release();
        } catch (Throwable ignored) {
        }
        return summary;
    }

    /**
     * runTask calls this before retrying a failed task. It uses exactRoute true with no excluded
     * format, so the old formats are kept when the fresh list still offers all of them.
     */
    public static void refreshAndAdapt(DownloadManager manager, NativeDownloadTask task, File dir,
            FormatParser resolver) {
        manager.refreshSources(task, dir, resolver, true, null);
    }

    /**
     * Works out the full resource size. A Content-Range total after the last slash wins when it
     * parses to a positive number: "bytes 100-199/5000" gives 5000. A "*" total or a missing
     * header falls back to offset plus Content-Length: offset 100 and length 900 give 1000. Null
     * when neither is positive.
     */
    public static Long totalLength(HttpURLConnection connection, long offset) {
        String contentRange = connection.getHeaderField("Content-Range");
        Long total;
        if (contentRange != null) {
            int slash = StringUtils.lastIndexOf(contentRange, '/');
            if (slash != -1) {
                slash++;
                contentRange = contentRange.substring(slash, contentRange.length());
            }
            total = NumberUtils.toLongOrNull(contentRange);
        } else {
            total = null;
        }
        if (total != null && total > 0L) {
            return total;
        }
        long contentLength = connection.getContentLengthLong();
        if (contentLength > 0L) {
            return offset + contentLength;
        }
        return null;
    }

    /**
     * Turns a container name into a file extension: lower-cased, only letters and digits kept, and
     * at most 8 characters. "MP4" gives "mp4" and ".WebM" gives "webm". Null, or a name with no
     * letters or digits, gives "bin". The same name is used for part files and exports.
     */
    public static String mapContainer(String container) {
        String extension;
        if (container != null) {
            String lower = container.toLowerCase(Locale.ROOT);
            StringBuilder builder = new StringBuilder();
            int length = lower.length();
            for (int index = 0; index < length; index++) {
                char c = lower.charAt(index);
                if (Character.isLetterOrDigit(c)) {
                    builder.append(c);
                }
            }
            extension = StringUtils.take(builder.toString(), 8);
        } else {
            extension = null;
        }
        if (extension == null) {
            extension = "";
        }
        return StringUtils.isBlank(extension) ? "bin" : extension;
    }

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
     * pipe and control characters with underscores. It then trims spaces and dots at both ends and
     * keeps at most 100 characters. Example: " a/b?. " becomes "a_b_". A result that is blank
     * falls back to a fixed prefix plus the current epoch milliseconds.
     */
    public static String sanitizeFileName(String name) {
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|\\p{Cc}]");
        String replaced = pattern.matcher(name).replaceAll("_");
        // Trim leading and trailing spaces and dots.
        char[] trimChars = {' ', '.'};
        int end = replaced.length() - 1;
        int start = 0;
        boolean startFound = false;
        // startFound switches the scan from the front to the back. If every character is a space
        // or a dot, start moves past end and the slice taken below is empty.
        while (start <= end) {
            char c = replaced.charAt(!startFound ? start : end);
            boolean matches = false;
            for (int index = 0; index < 2; index++) {
                if (c == trimChars[index]) {
                    matches = true;
                    break;
                }
            }
            if (!startFound) {
                if (!matches) {
                    startFound = true;
                    continue;
                }
                start++;
                continue;
            }
            if (!matches) {
                break;
            }
            end--;
        }
        String trimmed = StringUtils.take(replaced.subSequence(start, end + 1).toString(), 100);
        return StringUtils.isBlank(trimmed) ? "FenbeNex_" + System.currentTimeMillis() : trimmed;
    }

    /**
     * Returns dir/name when no file exists there. Otherwise it inserts " (2)", " (3)" and so on
     * before the last dot: "clip.mp4" becomes "clip (2).mp4". It only checks existence;
     * exportToMediaStore claims the returned name with createNewFile.
     */
    public static File uniqueFile(File dir, String name) {
        File candidate = new File(dir, name);
        if (!candidate.exists()) {
            return candidate;
        }
        // A dot at position 0 counts as no extension, so ".nomedia" becomes ".nomedia (2)" and not
        // " (2).nomedia".
        int dot = StringUtils.lastIndexOf(name, '.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        int index = 2;
        while (true) {
            File next = new File(dir, base + " (" + index + ")" + extension);
            if (!next.exists()) {
                return next;
            }
            index++;
        }
    }

    public static Long unsatisfiedRangeTotal(HttpURLConnection connection) {
        String contentRange = connection.getHeaderField("Content-Range");
        if (contentRange != null) {
            Pattern pattern = Pattern.compile("bytes\\s+\\*/(\\d+)", 66);
            String value = StringUtils.trim(contentRange).toString();
            Matcher matcher = pattern.matcher(value);
            MatcherResult result;
            if (!matcher.matches()) {
                result = null;
            } else {
                result = new MatcherResult(matcher, value);
            }
            if (result != null) {
                String total = result.getGroupValues().get(1);
                if (total != null) {
                    return NumberUtils.toLongOrNull(total);
                }
            }
        }
        return null;
    }

    /**
     * Maps a failure to user-facing text. The order of the tests matters. CodedIoException is an
     * IOException (downloadWithRetry catches it as one), so it must be tested before the
     * IOException branch or it would get the generic network text instead of its HTTP-specific
     * message.
     */
    public static String errorMessage(Throwable error) {
        // 401 and 403 share one message, 404 and 410 share another. Any other code, for example
        // 500, is embedded in a generic server-error message through Messages.wrapNumber.
        if (error instanceof CodedIoException) {
            int code = ((CodedIoException) error).code;
            switch (code) {
                case 401:
                case 403:
                    return "\u5a92\u4f53\u5730\u5740\u5df2\u8fc7\u671f\u6216\u8bbf\u95ee\u88ab\u62d2\u7edd\uff0c\u8bf7\u91cd\u65b0\u89e3\u6790\u540e\u91cd\u8bd5\u3002";
                case 404:
                case 410:
                    return "\u5a92\u4f53\u6587\u4ef6\u5df2\u7ecf\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u89e3\u6790\u3002";
                default:
                    return Messages.wrapNumber(code, "\u4e0b\u8f7d\u670d\u52a1\u5668\u8fd4\u56de HTTP ", "\u3002");
            }
        }
        if (error instanceof SecurityException) {
            return "\u6ca1\u6709\u4fdd\u5b58\u6587\u4ef6\u6240\u9700\u7684\u7cfb\u7edf\u6743\u9650\u3002";
        }
        if (error instanceof WrappedIoException) {
            String message = error.getMessage();
            if (message != null && !StringUtils.isBlank(message)) {
                return message;
            }
            return "YouTube \u5a92\u4f53\u5730\u5740\u81ea\u52a8\u5237\u65b0\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
        }
        if (error instanceof IOException) {
            String message = error.getMessage();
            if (message != null && !StringUtils.isBlank(message)) {
                return "\u7f51\u7edc\u6216\u6587\u4ef6\u5199\u5165\u5931\u8d25\uff1a".concat(message);
            }
            return "\u7f51\u7edc\u6216\u6587\u4ef6\u5199\u5165\u5931\u8d25\uff0c\u53ef\u70b9\u51fb\u7ee7\u7eed\u91cd\u8bd5\u3002";
        }
        if (error instanceof IllegalArgumentException) {
            String message = error.getMessage();
            return message == null ? "\u5a92\u4f53\u683c\u5f0f\u4e0d\u80fd\u5728\u672c\u673a\u5408\u5e76\u3002"
                    : message;
        }
        return "\u4e0b\u8f7d\u5904\u7406\u5931\u8d25\uff0c\u53ef\u91cd\u65b0\u89e3\u6790\u540e\u518d\u8bd5\u3002";
    }

    public static void ensureMediaContent(HttpURLConnection connection) throws DownloadIoException {
        String contentType = connection.getContentType();
        String type;
        if (contentType != null) {
            type = StringUtils.trim(StringUtils.substringBefore(contentType, ';')).toString()
                    .toLowerCase(Locale.ROOT);
        } else {
            type = null;
        }
        if (type == null) {
            type = "";
        }
        // Catches a server that answers with an HTML error page or a JSON body instead of media,
        // before those bytes reach a part file.
        if (StringOps.startsWith(type, "text/", false) || StringOps.startsWith(type, "image/", false)
                || StringOps.startsWith(type, "font/", false)
                || ArrayUtils.setOf(new String[]{"application/javascript", "application/x-javascript",
                "application/json", "application/xml", "application/xhtml+xml", "application/wasm"}).contains(type)) {
            throw new DownloadIoException(Messages.wrapText(
                    "\u670d\u52a1\u5668\u8fd4\u56de\u4e86\u975e\u97f3\u89c6\u9891\u5185\u5bb9\uff08", type,
                    "\uff09\uff0c\u8bf7\u91cd\u65b0\u89e3\u6790\u540e\u518d\u8bd5\u3002"));
        }
    }

    /**
     * Checks a replacement source. The URL must parse with a host and an http or https scheme, and
     * streamType must be combined, videoOnly or audioOnly. A videoOnly source must not be AV1 and,
     * when a codec is named, must be H.264/AVC. Each rejection goes to ErrorToast.fail with its
     * own message.
     */
    public static void validateSource(DownloadSource source) {
        URI uri;
        try {
            uri = new URI(source.resourceUrl);
        } catch (Throwable e) {
            uri = null;
        }
        if (uri != null && uri.getHost() != null
                && ArrayUtils.setOf(new String[]{"http", "https"}).contains(uri.getScheme())) {
            Set supported = ArrayUtils.setOf(new String[]{"combined", "videoOnly", "audioOnly"});
            String streamType = source.streamType;
            String codec = source.videoCodec;
            if (supported.contains(streamType)) {
                if (streamType.equals("videoOnly")) {
                    String codecLower = codec != null ? StringUtils.trim(codec).toString().toLowerCase(Locale.ROOT)
                            : null;
                    if (codecLower == null) {
                        codecLower = "";
                    }
                    // AV1 is tested before the general AVC test so that it gets its own message. A
                    // videoOnly source with a null or blank codec passes both tests.
                    if (codecLower.equals("av1") || StringOps.startsWith(codecLower, "av01", false)) {
                        ErrorToast.fail("AV1 \u6682\u4e0d\u652f\u6301\u672c\u5730\u5408\u5e76\uff0c\u8bf7\u9009\u62e9 H.264/AVC \u683c\u5f0f\u3002");
                        return;
                    }
                }
                if (streamType.equals("videoOnly") && codec != null && !StringUtils.isBlank(codec)) {
                    String normalized = StringUtils.trim(codec).toString().toLowerCase(Locale.ROOT);
                    if (!normalized.equals("h264") && !normalized.equals("h.264") && !normalized.equals("avc")
                            && !StringOps.startsWith(normalized, "avc1", false)
                            && !StringOps.startsWith(normalized, "avc3", false)) {
                        ErrorToast.fail("\u5f53\u524d\u4ec5\u652f\u6301\u5408\u5e76 H.264/AVC \u89c6\u9891\u6d41\u3002");
                    }
                }
                return;
            }
            ErrorToast.fail("\u5f53\u524d\u4e0b\u8f7d\u5668\u6682\u4e0d\u652f\u6301\u8be5\u6d41\u7c7b\u578b\u3002");
            return;
        }
        ErrorToast.fail("\u5a92\u4f53\u5730\u5740\u65e0\u6548\u3002");
    }

    /**
     * Turns the control value into an exception: PAUSE gives DownloadPausedException and CANCEL
     * gives DownloadCancelledException. Workers call this between network reads, retries and
     * pipeline stages, so a request takes effect at the next check and not at once.
     */
    public static void checkCancelled(AtomicReference control) {
        StopMode mode = (StopMode) control.get();
        if (mode == null) {
            throw new UnmatchedBranchException();
        }
        switch (mode) {
            case PAUSE:
                throw new DownloadPausedException();
            case CANCEL:
                throw new DownloadCancelledException();
            case NONE:
                // With NONE, an interrupted worker counts as paused. isInterrupted reads the flag
                // without clearing it, so every later check also reports a pause.
                if (Thread.currentThread().isInterrupted()) {
                    throw new DownloadPausedException();
                }
                return;
            default:
                throw new UnmatchedBranchException();
        }
    }

    /**
     * The first decode only reads the size. inSampleSize then doubles until the longer side
     * divided by it is at most 512. A 3000×2000 image gives 3000, 1500, 750 and then 375, so a
     * factor of 8 and about 375×250 pixels. Data that cannot be decoded gives null.
     */
    public static Bitmap decodeThumbnail(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            options.inSampleSize = 1;
            // Halve until the longer side is at most 512 pixels.
            while (true) {
                int max = Math.max(options.outWidth, options.outHeight);
                int sampleSize = options.inSampleSize;
                if (max / sampleSize <= 512) {
                    break;
                }
                options.inSampleSize = sampleSize * 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        return null;
    }

    /**
     * Normalises a codec string, either an extractor MIME type or format metadata, into a short
     * label. Blank, "none", "null" and "unknown" give null. Known families map to fixed labels,
     * for example "avc1.64001F" gives "H.264" and "mp4a.40.2" gives "AAC".
     */
    public static String codecLabel(String codec) {
        if (codec == null) {
            return null;
        }
        Locale locale = Locale.ROOT;
        String lower = StringUtils.trim(codec).toString().toLowerCase(locale);
        if (StringUtils.isBlank(lower) || ArrayUtils.setOf(new String[]{"none", "null", "unknown"}).contains(lower)) {
            return null;
        }
        if (lower.equals("video/avc") || lower.equals("h264") || lower.equals("h.264") || lower.equals("avc")
                || StringOps.startsWith(lower, "avc1", false) || StringOps.startsWith(lower, "avc3", false)) {
            return "H.264";
        }
        if (lower.equals("video/hevc") || lower.equals("hevc") || lower.equals("h265") || lower.equals("h.265")
                || StringOps.startsWith(lower, "hev1", false) || StringOps.startsWith(lower, "hvc1", false)) {
            return "H.265/HEVC";
        }
        if (lower.equals("video/av01") || lower.equals("av1") || StringOps.startsWith(lower, "av01", false)) {
            return "AV1";
        }
        if (lower.equals("video/x-vnd.on2.vp9") || lower.equals("vp9") || StringOps.startsWith(lower, "vp09", false)) {
            return "VP9";
        }
        if (lower.equals("video/x-vnd.on2.vp8") || lower.equals("vp8") || StringOps.startsWith(lower, "vp08", false)) {
            return "VP8";
        }
        if (lower.equals("audio/mp4a-latm") || lower.equals("aac") || StringOps.startsWith(lower, "mp4a", false)) {
            return "AAC";
        }
        if (lower.equals("audio/opus") || lower.equals("opus")) {
            return "Opus";
        }
        if (lower.equals("audio/vorbis") || lower.equals("vorbis")) {
            return "Vorbis";
        }
        if (lower.equals("audio/mpeg") || lower.equals("mp3")) {
            return "MP3";
        }
        if (lower.equals("audio/flac") || lower.equals("flac")) {
            return "FLAC";
        }
        if (lower.equals("audio/raw") || lower.equals("pcm") || StringOps.startsWith(lower, "pcm_", false)) {
            return "PCM";
        }
        // An unknown non-MIME value is returned trimmed, in its original case. An unknown MIME
        // type gives the part after the slash in upper case, so "audio/ac3" becomes "AC3".
        if (!StringOps.startsWith(lower, "video/", false) && !StringOps.startsWith(lower, "audio/", false)) {
            return StringUtils.trim(codec).toString();
        }
        return StringUtils.substringAfter(lower, '/').toUpperCase(locale);
    }

    /**
     * True only for a file: URI naming an existing, non-empty regular file. A null value, a parse
     * failure or another scheme gives false. backfillThumbnails uses this to skip tasks whose
     * local thumbnail is still present.
     */
    public static boolean isLocalFileUri(String value) {
        boolean local = false;
        if (value != null) {
            Uri uri;
            try {
                uri = Uri.parse(value);
            } catch (Throwable e) {
                uri = null;
            }
            if (uri != null && Equality.areEqual(uri.getScheme(), "file")) {
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    if (file.isFile() && file.length() > 0L) {
                        local = true;
                    }
                }
            }
        }
        return local;
    }

    /**
     * Matches tiktok.com and its subdomains plus two CDN suffixes, after lower-casing the host.
     * downloadSource uses it to prefer the WebView's current cookies for the site over those
     * stored in the source.
     */
    public static boolean isTikTokUrl(String url) {
        String host;
        try {
            String rawHost = new URI(url).getHost();
            host = rawHost != null ? rawHost.toLowerCase(Locale.ROOT) : null;
        } catch (Throwable e) {
            host = null;
        }
        if (host == null) {
            return false;
        }
        return host.equals("tiktok.com") || StringOps.endsWith(host, ".tiktok.com", false)
                || StringOps.endsWith(host, ".tiktokcdn.com", false)
                || StringOps.endsWith(host, ".tiktokcdn-us.com", false);
    }

    /**
     * Matches youtube.com or youtu.be and their subdomains. "m.youtube.com" matches, but
     * "notyoutube.com" does not, because each suffix test includes the leading dot. An unparsable
     * URL gives false.
     */
    public static boolean isYouTubeUrl(String url) {
        String host;
        try {
            String rawHost = new URI(url).getHost();
            host = rawHost != null ? rawHost.toLowerCase(Locale.ROOT) : null;
        } catch (Throwable e) {
            host = null;
        }
        if (host == null) {
            return false;
        }
        return host.equals("youtube.com") || StringOps.endsWith(host, ".youtube.com", false)
                || host.equals("youtu.be") || StringOps.endsWith(host, ".youtu.be", false);
    }

    /**
     * Total of estimatedBytes, or null as soon as any source has no size or a size of zero or
     * less. Sizes 1000 and 500 give 1500; 1000 and null give null. An empty list gives 0. The
     * first loop validates everything before the second one sums.
     */
    public static Long sumSizes(List sources) {
        long total = 0L;
        if (!sources.isEmpty()) {
            Iterator iterator = sources.iterator();
            while (iterator.hasNext()) {
                Long size = ((DownloadSource) iterator.next()).estimatedBytes;
                if (size == null || size <= 0L) {
                    return null;
                }
            }
        }
        Iterator iterator = sources.iterator();
        while (iterator.hasNext()) {
            Long size = ((DownloadSource) iterator.next()).estimatedBytes;
            total += size;
        }
        return total;
    }

    public static String guessMimeType(String extension, String streamType) {
        boolean audioOnly = Equality.areEqual(streamType, "audioOnly");
        if (audioOnly) {
            String lower = extension.toLowerCase(Locale.ROOT);
            switch (lower) {
                case "aac":
                    return "audio/aac";
                case "m4a":
                    return "audio/mp4";
                case "mp3":
                    return "audio/mpeg";
                case "mp4":
                    return "audio/mp4";
                case "ogg":
                    return "audio/ogg";
                case "wav":
                    return "audio/wav";
                case "flac":
                    return "audio/flac";
                case "opus":
                    return "audio/ogg";
                case "webm":
                    return "audio/webm";
                default:
                    break;
            }
            String fromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (fromExtension != null && StringOps.startsWith(fromExtension, "audio/", false)) {
                return fromExtension;
            }
            return "audio/*";
        }
        String fromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (fromExtension != null && StringOps.startsWith(fromExtension, "video/", false)) {
            return fromExtension;
        }
        return "video/*";
    }

    /**
     * Reads the first byte position of a 206 response: "bytes 500-999/2000" gives 500. find is
     * used instead of matches, so any text after the slash is not checked. Null means the header
     * is missing or malformed, and downloadSource treats that as a start mismatch.
     */
    public static Long rangeStart(HttpURLConnection connection) {
        String contentRange = connection.getHeaderField("Content-Range");
        if (contentRange != null) {
            Pattern pattern = Pattern.compile("bytes\\s+(\\d+)-\\d+/", 66);
            String value = StringUtils.trim(contentRange).toString();
            Matcher matcher = pattern.matcher(value);
            MatcherResult result;
            // Searching from index 0 means the pattern may match anywhere in the trimmed header,
            // not only at its start.
            if (!matcher.find(0)) {
                result = null;
            } else {
                result = new MatcherResult(matcher, value);
            }
            if (result != null) {
                String start = result.getGroupValues().get(1);
                if (start != null) {
                    return NumberUtils.toLongOrNull(start);
                }
            }
        }
        return null;
    }

    /**
     * Always writes the whole task map, not just one task. Each progress report therefore costs a
     * full save, which is why the download loops limit how often they report.
     */
    public final void persistTasks() {
        Collection values = tasks.values();
        taskStore.saveTasks(values, false);
    }

    /**
     * The info map is built on the calling thread before the post. The main thread therefore
     * receives the fields as they were at this call, even if the worker changes the task again
     * before the post runs.
     */
    public final void notifyTaskChanged(NativeDownloadTask task) {
        persistTasks();
        Map info = task.toTaskInfo();
        CallbackTask action = new CallbackTask(this, task, info, 5);
        mainHandler.post(action);
    }

    /**
     * Prepares for an app update. Setting installing makes isUpdatePaused and canDownload false
     * and stops releaseControl restarts. Pending restarts are dropped. Each active task becomes
     * PAUSED with reason "update", and its control is set to PAUSE so the worker stops at its next
     * check. Afterwards the method waits for the workers to finish and saves with the flag set to
     * true.
     */
    public final void pauseAllAndPersist() throws InterruptedException {
        this.installing = true;
        this.pendingRestarts.clear();
        for (NativeDownloadTask task : tasks.values()) {
            synchronized (task) {
                if (ACTIVE_STATUSES.contains(task.state)) {
                    AtomicReference<StopMode> control = controls.get(task.taskId);
                    if (control != null) {
                        control.set(StopMode.PAUSE);
                    }
                    task.state = TaskStatus.PAUSED;
                    task.pauseReason = "update";
                    task.updatedAtEpochMs = System.currentTimeMillis();
                }
            }
        }
        // One LatchAction per pool thread, matching the fixed size of 2. They are queued behind
        // any running jobs, and the wait on settled relies on them. release is counted down in the
        // finally on every path, including a timeout or an error.
        CountDownLatch settled = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        try {
            for (int index = 0; index < 2; index++) {
                downloadPool.execute(new LatchAction(24, settled, release));
            }
            // Each finished worker removes its entry in releaseControl, so a control still present
            // after the wait means some task is still running. The update is refused in that case
            // instead of saving a state that could still change.
            if (!settled.await(30L, TimeUnit.SECONDS) || !controls.isEmpty()) {
                throw new IllegalStateException("\u4e0b\u8f7d\u4efb\u52a1\u4ecd\u5728\u4fdd\u5b58\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u5b89\u88c5");
            }
            Collection values = tasks.values();
            taskStore.saveTasks(values, true);
        } finally {
            release.countDown();
        }
    }

    /**
     * Re-evaluates every task after readiness, network or update state has changed. It first
     * schedules a scan. When downloads are blocked, queued and downloading tasks are parked;
     * merging tasks are not. When downloads are allowed, a paused task that no worker holds may be
     * requeued and started. Each task whose state or message may have changed is published after
     * its lock is released.
     */
    public final void reconcileTasks() {
        if (!released && ready) {
            scheduleScan();
            boolean canDownload = canDownload();
            for (NativeDownloadTask task : tasks.values()) {
                boolean changed;
                synchronized (task) {
                    changed = true;
                    // Only QUEUED and DOWNLOADING are stopped here. A MERGING task keeps going,
                    // because merging works on local files and does not need the network.
                    if (!canDownload && ArrayUtils.setOf(new TaskStatus[]{TaskStatus.QUEUED, TaskStatus.DOWNLOADING})
                            .contains(task.state)) {
                        AtomicReference<StopMode> control = controls.get(task.taskId);
                        if (control != null) {
                            StopMode none = StopMode.NONE;
                            StopMode pause = StopMode.PAUSE;
                            // The compare-and-set replaces only NONE. A CANCEL or PAUSE that is
                            // already set is kept, so a user cancel is not turned into a pause.
                            while (!control.compareAndSet(none, pause) && control.get() == none) {
                            }
                        }
                        pauseTask(task);
                    } else {
                        boolean started = false;
                        // A non-null control means a worker still owns the task. Starting again
                        // would hit the already-running error in startTask.
                        if (controls.get(task.taskId) == null) {
                            boolean paused = task.state == TaskStatus.PAUSED;
                            String reason = task.pauseReason;
                            boolean resume = this.autoResume;
                            // A task paused for "initializing" is resumed whenever downloads are
                            // allowed. The reasons network, wifi, restart and update also require
                            // autoResume, and a "manual" pause is never resumed here.
                            if (paused && canDownload && (Equality.areEqual(reason, "initializing") || resume
                                    && ArrayUtils.setOf(new String[]{"network", "wifi", "restart", "update"})
                                    .contains(reason))) {
                                task.state = TaskStatus.QUEUED;
                                task.pauseReason = null;
                                task.errorMessage = null;
                                startTask(task);
                                started = true;
                            }
                        }
                        if (!started) {
                            // A network pause that cannot restart still has its message refreshed,
                            // so the user sees either "network restored" or the current wait
                            // reason.
                            // Waits for settings or an update count too: their text goes stale once
                            // that wait is over.
                            if (task.state == TaskStatus.PAUSED
                                    && ArrayUtils.setOf(new String[]{"network", "wifi", "initializing", "update"}).contains(task.pauseReason)) {
                                // pauseTask rewrites the reason and message for the current
                                // blocker. For example, a "wifi" wait becomes "update" once
                                // installing is set, and the user sees the new text.
                                if (canDownload) {
                                    task.errorMessage = "\u7f51\u7edc\u5df2\u6062\u590d\uff0c\u70b9\u51fb\u7ee7\u7eed\u4e0b\u8f7d";
                                } else {
                                    pauseTask(task);
                                }
                            } else {
                                changed = false;
                            }
                        }
                    }
                }
                if (changed) {
                    notifyTaskChanged(task);
                }
            }
        }
    }

    /**
     * Re-resolves the task's page, picks replacement sources that stay close to the old choice,
     * validates them, deletes the stale part files in dir and swaps the sources in with progress
     * reset. It throws WrappedIoException when the resolver fails or nothing compatible remains.
     * downloadAllSources and refreshAndAdapt call it, and either way the download restarts from
     * zero bytes.
     */
    public final void refreshSources(NativeDownloadTask task, File dir, FormatParser resolver, boolean exactRoute,
            String excludedFormatId) {
        try {
            List oldSources = task.sources;
            // Passes the first non-blank cookie string found among the old sources to the
            // resolver, or null when none has one.
            Iterator cookieIterator = oldSources.iterator();
            String cookie;
            do {
                if (!cookieIterator.hasNext()) {
                    cookie = null;
                    break;
                }
                cookie = ((DownloadSource) cookieIterator.next()).cookies;
                if (cookie == null || StringUtils.isBlank(cookie)) {
                    cookie = null;
                }
            } while (cookie == null);
            List freshSources;
            try {
                freshSources = resolver.refreshDownloadSources(task.webpageUrl, cookie);
            } catch (Throwable e) {
                Log.w("FenbeNexDownload",
                        "Failed to refresh sources for task " + task.taskId + ": " + e.getClass().getSimpleName()
                        + ": " + e.getMessage());
                throw new WrappedIoException("\u81ea\u52a8\u5237\u65b0\u5a92\u4f53\u5730\u5740\u5931\u8d25\u3002", e);
            }
            FormatSelector selector = FormatSelector.INSTANCE;
            List adapted;
            adapt: {
                // A task with no old sources has nothing to adapt to. adapted stays null, and the
                // refresh ends in the WrappedIoException below.
                if (oldSources.isEmpty()) {
                    adapted = null;
                    break adapt;
                }
                // usable keeps candidates with an http or https host that are combined, audioOnly,
                // or videoOnly MP4 with an AVC codec over plain HTTP.
                ArrayList usable = new ArrayList<>();
                ListIterator candidates = freshSources.listIterator(0);
                while (candidates.hasNext()) {
                    Object next = candidates.next();
                    DownloadSource candidate = (DownloadSource) next;
                    URI uri;
                    try {
                        uri = new URI(candidate.resourceUrl);
                    } catch (Throwable e) {
                        uri = null;
                    }
                    boolean keep = false;
                    if (uri != null && uri.getHost() != null
                            && ArrayUtils.setOf(new String[]{"http", "https"}).contains(uri.getScheme())) {
                        switch (candidate.streamType) {
                            case "combined":
                            case "audioOnly":
                                keep = true;
                                break;
                            case "videoOnly":
                                if (StringOps.equalsIgnoreCase(candidate.container, "mp4")) {
                                    String protocol = candidate.protocol.toLowerCase(Locale.ROOT);
                                    boolean unsupportedProtocol = ArrayUtils.setOf(new String[]{"http", "https"})
                                            .contains(protocol) ? false
                                            : !StringUtils.isBlank(protocol) ? true
                                            : StringOps.endsWith(StringUtils.substringBefore(candidate.resourceUrl, '?'),
                                            ".m3u8", true);
                                    keep = !unsupportedProtocol && FormatSelector.isAvcCodec(candidate.videoCodec);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (keep) {
                        usable.add(next);
                    }
                }
                // Exact pass. Each old source claims the first remaining candidate with the same
                // formatId, streamType and container, or failing that the same formatId and
                // streamType. A claimed candidate is removed so two old sources cannot share it.
                // If any old source finds no match, the pass is abandoned and the ranking below is
                // used.
                if (exactRoute) {
                    ArrayList remaining = new ArrayList<>(usable);
                    ResultList matched = new ResultList(10);
                    Iterator oldIterator = oldSources.iterator();
                    List exact;
                    while (true) {
                        if (!oldIterator.hasNext()) {
                            exact = ListHelpers.build(matched);
                            break;
                        }
                        DownloadSource old = (DownloadSource) oldIterator.next();
                        int size = remaining.size();
                        int index = -1;
                        for (int position = 0; position < size; position++) {
                            DownloadSource candidate = (DownloadSource) remaining.get(position);
                            if (candidate.formatId.equals(old.formatId) && candidate.streamType.equals(old.streamType)
                                    && StringOps.equalsIgnoreCase(candidate.container, old.container)) {
                                index = position;
                                break;
                            }
                        }
                        if (index < 0) {
                            for (int position = 0; position < size; position++) {
                                DownloadSource candidate = (DownloadSource) remaining.get(position);
                                if (candidate.formatId.equals(old.formatId)
                                        && candidate.streamType.equals(old.streamType)) {
                                    index = position;
                                    break;
                                }
                            }
                        }
                        if (index >= 0) {
                            matched.add(remaining.remove(index));
                            continue;
                        }
                        exact = null;
                        break;
                    }
                    if (exact != null) {
                        adapted = exact;
                        break adapt;
                    }
                }
                // excludedFormatId applies only outside exactRoute. downloadAllSources passes the
                // format that just failed, so its second refresh avoids offering the same rejected
                // format again.
                ArrayList allowed = new ArrayList<>();
                int usableCount = usable.size();
                for (int position = 0; position < usableCount; position++) {
                    Object item = usable.get(position);
                    DownloadSource candidate = (DownloadSource) item;
                    boolean excluded = !exactRoute && excludedFormatId != null
                            && !StringUtils.isBlank(excludedFormatId) && candidate.formatId.equals(excludedFormatId);
                    if (!excluded) {
                        allowed.add(item);
                    }
                }
                if (allowed.isEmpty()) {
                    adapted = null;
                    break adapt;
                }
                // When every old source is audioOnly, the result is a single best audio match for
                // the first old source. The last argument of pickBestSource differs from the call
                // that picks an audio partner for a video below.
                boolean audioOnlyTask = true;
                for (Object item : oldSources) {
                    if (!((DownloadSource) item).streamType.equals("audioOnly")) {
                        audioOnlyTask = false;
                        break;
                    }
                }
                if (audioOnlyTask) {
                    DownloadSource match = FormatSelector.pickBestSource(
                            (DownloadSource) CollectionUtils.first(oldSources), allowed, false);
                    adapted = match != null ? ListHelpers.listOf(match) : null;
                    break adapt;
                }
                // oldVideo is the first old source that is not audioOnly. A combined old video is
                // replaced by pickDefaultSource's single choice and gets no separate audio.
                DownloadSource oldVideo = null;
                for (Object item : oldSources) {
                    if (!((DownloadSource) item).streamType.equals("audioOnly")) {
                        oldVideo = (DownloadSource) item;
                        break;
                    }
                }
                if (oldVideo == null) {
                    adapted = null;
                    break adapt;
                }
                if (oldVideo.streamType.equals("combined")) {
                    DownloadSource replacement = selector.pickDefaultSource(oldVideo, allowed);
                    adapted = replacement != null ? ListHelpers.listOf(replacement) : null;
                    break adapt;
                }
                DownloadSource oldAudio = null;
                for (Object item : oldSources) {
                    if (((DownloadSource) item).streamType.equals("audioOnly")) {
                        oldAudio = (DownloadSource) item;
                        break;
                    }
                }
                // Sets a height cap from the old video's minDimension, or 1080 when that is 0 or
                // less. Candidates whose dimension is unknown (0) always pass. With an old value
                // of 720, candidates at 480, 720 and unknown pass, and 1080 does not.
                int height = FormatSelector.minDimension(oldVideo);
                Integer knownHeight = height > 0 ? Integer.valueOf(height) : null;
                int maxHeight = knownHeight != null ? knownHeight.intValue() : 1080;
                ArrayList videoCandidates = new ArrayList<>();
                int allowedCount = allowed.size();
                for (int position = 0; position < allowedCount; position++) {
                    Object item = allowed.get(position);
                    DownloadSource candidate = (DownloadSource) item;
                    if (candidate.streamType.equals("videoOnly")) {
                        boolean fits = false;
                        if (StringOps.equalsIgnoreCase(candidate.container, "mp4")) {
                            String protocol = candidate.protocol.toLowerCase(Locale.ROOT);
                            fits = (ArrayUtils.setOf(new String[]{"http", "https"}).contains(protocol) ? true
                                    : !StringUtils.isBlank(protocol) ? false
                                    : !StringOps.endsWith(StringUtils.substringBefore(candidate.resourceUrl, '?'), ".m3u8",
                                    true))
                                    && FormatSelector.isAvcCodec(candidate.videoCodec);
                        }
                        if (fits) {
                            videoCandidates.add(item);
                        }
                    }
                }
                ArrayList fitting = new ArrayList<>();
                int videoCount = videoCandidates.size();
                for (int position = 0; position < videoCount; position++) {
                    Object item = videoCandidates.get(position);
                    int candidateHeight = FormatSelector.minDimension((DownloadSource) item);
                    if (candidateHeight == 0 || candidateHeight <= maxHeight) {
                        fitting.add(item);
                    }
                }
                // The fitting videos are sorted by a comparator chain built from oldVideo and the
                // selector. The first video in that order for which an audio partner is found
                // becomes [video, audio], the same video-then-audio order that runTask uses when
                // merging.
                MatchComparator key = new MatchComparator(oldVideo, 1);
                ScoreComparator byKey = new ScoreComparator(key, 1);
                ChainedComparator thenBy = new ChainedComparator(byKey, oldVideo, 1);
                ScoreComparator ranked = new ScoreComparator(thenBy, selector);
                for (DownloadSource video : (List<DownloadSource>) CollectionUtils.sortedWith(fitting,
                        new ScoreComparator(ranked, 3))) {
                    DownloadSource audio = FormatSelector.pickBestSource(oldAudio, allowed, true);
                    if (audio == null) {
                        continue;
                    }
                    adapted = ListFactory.listOf(new DownloadSource[]{video, audio});
                    break adapt;
                }
                // When no fitting video could be paired with audio, the method falls back to one
                // default source. That source may be combined, which gives a task that needs no
                // merge.
                DownloadSource replacement = selector.pickDefaultSource(oldVideo, allowed);
                adapted = replacement != null ? ListHelpers.listOf(replacement) : null;
            }
            // The message depends on the route. After an exact refresh it says nothing compatible
            // was found. After a later refresh it says the format is still refused and nothing
            // lower is available.
            if (adapted == null) {
                throw new WrappedIoException(exactRoute
                        ? "\u91cd\u65b0\u89e3\u6790\u540e\u6ca1\u6709\u627e\u5230\u4e0e\u539f\u9009\u62e9\u517c\u5bb9\u7684\u683c\u5f0f\u3002"
                        : "\u539f\u683c\u5f0f\u4ecd\u88ab YouTube \u62d2\u7edd\uff0c\u4e14\u6ca1\u6709\u53ef\u81ea\u52a8\u964d\u7ea7\u7684\u683c\u5f0f\u3002",
                        null);
            }
            // Every chosen source goes through validateSource before anything on the task or on
            // disk changes.
            Iterator validateIterator = adapted.iterator();
            while (validateIterator.hasNext()) {
                validateSource((DownloadSource) validateIterator.next());
            }
            ArrayList newKeys = new ArrayList<>(ListUtils.sizeOrDefault(adapted));
            for (DownloadSource source : (List<DownloadSource>) adapted) {
                newKeys.add(new Pair(source.formatId, source.streamType));
            }
            ArrayList oldKeys = new ArrayList<>(ListUtils.sizeOrDefault(oldSources));
            for (DownloadSource source : (List<DownloadSource>) oldSources) {
                oldKeys.add(new Pair(source.formatId, source.streamType));
            }
            // The (formatId, streamType) lists are compared only to decide whether the change is
            // worth logging. The sources are replaced either way.
            if (!newKeys.equals(oldKeys)) {
                Log.i("FenbeNexDownload",
                        "Adapted task " + task.taskId + " from "
                        + CollectionUtils.joinToString(oldSources, null, null, null, new MapperFunction(7), 31) + " to "
                        + CollectionUtils.joinToString(adapted, null, null, null, new MapperFunction(8), 31) + ".");
            }
            // Part files were fetched from the old URLs and may belong to other formats, so all
            // source_*.part files are deleted. A file that cannot be deleted and still exists
            // aborts the refresh before the sources are replaced.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File part : files) {
                    String name = part.getName();
                    if (StringOps.startsWith(name, "source_", false)) {
                        String partName = part.getName();
                        if (StringOps.endsWith(partName, ".part", false) && !part.delete() && part.exists()) {
                            throw new WrappedIoException(
                                    "\u65e0\u6cd5\u6e05\u7406\u5df2\u5931\u6548\u5a92\u4f53\u5730\u5740\u7684\u65ad\u70b9\u6587\u4ef6\u3002",
                                    null);
                        }
                    }
                }
            }
            // Progress restarts from zero. totalBytes becomes the sum of the new estimates, or
            // null when any estimate is missing, until downloadSource learns the real sizes.
            synchronized (task) {
                task.sources = adapted;
                task.downloadedBytes = 0L;
                task.totalBytes = sumSizes(adapted);
                task.completedUnits = null;
                task.totalUnits = null;
                task.errorMessage = null;
                task.updatedAtEpochMs = System.currentTimeMillis();
            }
            notifyTaskChanged(task);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only a video MP4 is examined; any other file is returned unchanged. A failed inspection
     * counts as no repair needed. A failed repair deletes the partial copy and keeps the original.
     * A CancellationException from the control check is passed on so runTask can pause or cancel.
     * seekRepairVersion is set to 1 for every video MP4 examined, whatever the outcome.
     */
    public final File ensureSeekable(NativeDownloadTask task, File file, String extension, String mimeType,
            File workDir, AtomicReference control) {
        if (extension.equals("mp4")) {
            boolean needsRepair = false;
            if (StringOps.startsWith(mimeType, "video/", false)) {
                try {
                    needsRepair = ArrayUtils.lacksSeekIndex(file);
                } catch (Throwable e) {
                    Log.w("FenbeNexDownload", "Unable to inspect MP4 seek index for " + task.taskId + ".", e);
                }
                task.seekRepairVersion = 1;
                if (needsRepair) {
                    synchronized (task) {
                        task.state = TaskStatus.MERGING;
                        task.updatedAtEpochMs = System.currentTimeMillis();
                    }
                    notifyTaskChanged(task);
                    File seekable = new File(workDir, "seekable.mp4");
                    try {
                        // The repaired copy goes to workDir, so the task directory clean-up in
                        // runTask removes whichever of the two files is not kept.
                        ArrayUtils.makeSeekable(file, seekable, new ControlCheck(control, 1));
                        file = seekable;
                    } catch (CancellationException e) {
                        throw e;
                    } catch (Throwable e) {
                        Log.w("FenbeNexDownload",
                                "Unable to create a seekable MP4 for " + task.taskId + "; keeping the original file.",
                                e);
                        seekable.delete();
                    }
                    return file;
                }
            }
        }
        return file;
    }

    /**
     * scanRequested is set before the compare-and-set, so a request that arrives while a scan runs
     * is still recorded in the flag. Only the caller that moves scanRunning from false to true
     * submits a job. When the executor refuses the job, the flag is reset so a later call can try
     * again.
     */
    public final void scheduleScan() {
        if (!released) {
            scanRequested.set(true);
            if (scanRunning.compareAndSet(false, true)) {
                try {
                    scanExecutor.execute(new CoordinatorAction(this, 3));
                } catch (RejectedExecutionException e) {
                    scanRunning.set(false);
                }
            }
        }
    }

    /**
     * An unknown id is reported through ErrorToast.fail with a message and gives null.
     */
    public final NativeDownloadTask getTask(String taskId) {
        NativeDownloadTask task = tasks.get(taskId);
        if (task != null) {
            return task;
        }
        ErrorToast.fail("\u627e\u4e0d\u5230\u4e0b\u8f7d\u4efb\u52a1\u3002");
        return null;
    }

    /**
     * Writes the bitmap as JPEG at quality 84 to filesDir/download_thumbnails/<sanitised id>.jpg.
     * It goes through a .tmp file that is then moved over the target, so an existing thumbnail is
     * replaced only after the new one is fully written. Returns the file: URI, or null after
     * deleting the temporary file when opening, compressing, closing or moving fails.
     */
    public final String saveThumbnail(String taskId, Bitmap bitmap) {
        File dir = new File(context.getFilesDir(), "download_thumbnails");
        dir.mkdirs();
        String name = sanitizeFileName(taskId).concat(".jpg");
        File target = new File(dir, name);
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(temp);
        } catch (Exception e) {
            temp.delete();
            return null;
        }
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 84, stream)) {
                throw new IllegalStateException("Check failed.");
            }
        } catch (Throwable e) {
            // closeFinally closes the stream, with any close error attached to the compress
            // failure. The rethrow is caught at once, so every Exception ends in deleting the
            // temporary file and returning null.
            try {
                StreamUtils.closeFinally(stream, e);
                throw e;
            } catch (Exception failure) {
                temp.delete();
                return null;
            }
        }
        try {
            stream.close();
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Uri.fromFile(target).toString();
        } catch (Exception e) {
            temp.delete();
            return null;
        }
    }

    /**
     * Callers set the task to QUEUED first, because runTask only starts work on a QUEUED task.
     * When downloads are blocked, the task is parked and published instead. Otherwise a fresh NONE
     * control is registered and the worker job is queued on the pool. An existing control means
     * the task is already running, and StateErrors.fail reports that.
     */
    public final void startTask(NativeDownloadTask task) {
        if (released) {
            return;
        }
        if (!canDownload()) {
            synchronized (task) {
                pauseTask(task);
            }
            notifyTaskChanged(task);
            return;
        }
        AtomicReference<StopMode> control = new AtomicReference<>(StopMode.NONE);
        if (controls.putIfAbsent(task.taskId, control) == null) {
            downloadPool.execute(new CallbackTask(this, task, control, 6));
            return;
        }
        StateErrors.fail("\u4e0b\u8f7d\u4efb\u52a1\u5df2\u7ecf\u5728\u8fd0\u884c\u3002");
    }

    /**
     * Fallback codec summary built from source metadata, used when the output file could not be
     * read. Two passes over the sources each map through a MapperFunction and then drop nulls and
     * duplicates. The first pass's labels come first in the text, joined by a middle dot. A blank
     * result gives null.
     */
    public final String describeCodecs(List sources) {
        ListSequence videoSequence = new ListSequence(0, sources);
        MapperFunction videoLabel = new MapperFunction(this, 5);
        MappingSequence videoLabels = new MappingSequence(videoSequence, videoLabel);
        MapperFunction notNull = new MapperFunction(12);
        FilteringSequence presentVideo = new FilteringSequence(videoLabels, false, notNull);
        MapperFunction distinctKey = new MapperFunction(13);
        Iterator iterator = new DistinctIterator(new FilteringSequenceIterator(presentVideo), distinctKey);
        boolean hasNext = iterator.hasNext();
        List empty = EmptyCollections.LIST;
        List videoCodecs;
        if (!hasNext) {
            videoCodecs = empty;
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                videoCodecs = ListHelpers.listOf(first);
            } else {
                ArrayList all = new ArrayList<>();
                all.add(first);
                while (iterator.hasNext()) {
                    all.add(iterator.next());
                }
                videoCodecs = all;
            }
        }
        ListSequence audioSequence = new ListSequence(0, sources);
        MapperFunction audioLabel = new MapperFunction(this, 6);
        MappingSequence audioLabels = new MappingSequence(audioSequence, audioLabel);
        MapperFunction audioNotNull = new MapperFunction(12);
        FilteringSequence presentAudio = new FilteringSequence(audioLabels, false, audioNotNull);
        MapperFunction audioDistinctKey = new MapperFunction(13);
        Iterator audioIterator = new DistinctIterator(new FilteringSequenceIterator(presentAudio), audioDistinctKey);
        List audioCodecs = empty;
        if (audioIterator.hasNext()) {
            Object first = audioIterator.next();
            if (!audioIterator.hasNext()) {
                audioCodecs = ListHelpers.listOf(first);
            } else {
                ArrayList all = new ArrayList<>();
                audioCodecs = all;
                all.add(first);
                while (audioIterator.hasNext()) {
                    all.add(audioIterator.next());
                }
            }
        }
        String joined = CollectionUtils.joinToString(CollectionUtils.plus(videoCodecs, audioCodecs), " \u00b7 ", null,
                null, null, 62);
        if (!StringUtils.isBlank(joined)) {
            return joined;
        }
        return null;
    }

    /**
     * Working directory for a task: filesDir/download_tasks/<taskId>. It holds the part files,
     * merged.mp4 and seekable.mp4. runTask creates it and clears it, and refreshSources and
     * updateProgress read part files from it.
     */
    public final File taskDir(String taskId) {
        return new File(context.getFilesDir(), Messages.concat("download_tasks/", taskId));
    }

    /**
     * Sets downloadedBytes to the reported bytes of the source being fetched plus the current size
     * of each other source's part file. Source 1 at 300 bytes with source 0's part at 1000 bytes
     * gives 1300. Each call persists and notifies, so the read loops report at most every 350 ms.
     */
    public final void updateProgress(NativeDownloadTask task, int sourceIndex, long completedBytes, long now,
            Integer completedUnits, Integer totalUnits) {
        File dir = taskDir(task.taskId);
        IntRange indices = ListFactory.indices(task.sources);
        ArrayList others = new ArrayList<>();
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            if (((Number) value).intValue() != sourceIndex) {
                others.add(value);
            }
        }
        int size = others.size();
        long otherBytes = 0L;
        int position = 0;
        Integer clampedUnits;
        while (true) {
            clampedUnits = null;
            File existingPart = null;
            if (position >= size) {
                break;
            }
            Object value = others.get(position);
            position++;
            int index = ((Number) value).intValue();
            DownloadSource source = (DownloadSource) task.sources.get(index);
            // The name must match the one downloadAllSources uses. A different name would make
            // every other source count as 0 bytes.
            File part = new File(dir, "source_" + index + "." + mapContainer(source.container) + ".part");
            if (part.exists()) {
                existingPart = part;
            }
            otherBytes += existingPart != null ? existingPart.length() : 0L;
        }
        synchronized (task) {
            task.downloadedBytes = otherBytes + completedBytes;
            // Unit counts are stored only for single-source tasks with a positive total. The done
            // count is clamped to the range 0 to total, so 12 of 10 becomes 10 and -1 becomes 0.
            if (task.sources.size() == 1 && totalUnits != null && totalUnits.intValue() > 0) {
                if (completedUnits != null) {
                    int done = completedUnits;
                    int total = totalUnits;
                    if (total < 0) {
                        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + total
                                + " is less than minimum 0.");
                    }
                    clampedUnits = done < 0 ? 0 : done > total ? total : done;
                }
                task.completedUnits = clampedUnits;
                task.totalUnits = totalUnits;
            }
            task.updatedAtEpochMs = now;
        }
        notifyTaskChanged(task);
    }

    /**
     * For each completed task without a usable local thumbnail, takes one from the exported file:
     * embedded art for audio, a frame for video. Audio with no art may fall back to the remote
     * thumbnail URL. The loop stops on release or interrupt. Each task is checked under its lock
     * before and after the slow work, which itself runs without the lock.
     */
    public final void backfillThumbnails() {
        try {
            for (NativeDownloadTask task : tasks.values()) {
                if (released || Thread.currentThread().isInterrupted()) {
                    break;
                }
                String destinationUri;
                // The identity check skips a task that was removed or replaced in the map after
                // this iteration began.
                synchronized (task) {
                    if (tasks.get(task.taskId) != task || task.state != TaskStatus.COMPLETED
                            || isLocalFileUri(task.localThumbnailUri)) {
                        continue;
                    }
                    destinationUri = task.destinationUri;
                }
                if (destinationUri == null) {
                    continue;
                }
                Uri uri;
                try {
                    uri = Uri.parse(destinationUri);
                } catch (Throwable e) {
                    uri = null;
                }
                if (uri == null) {
                    continue;
                }
                // UriDataSource points the retriever at the task's destination URI, which is
                // usually the FileProvider URI returned by exportToMediaStore.
                String thumbnail = extractThumbnail(task.taskId, task.mediaKind().equals("audio"),
                        new UriDataSource(uri, this, 1));
                if (thumbnail == null) {
                    String downloaded = null;
                    Bitmap bitmap = null;
                    if (task.mediaKind().equals("audio") && canDownload()) {
                        // Audio files without embedded art fall back to the remote thumbnail (max 5 MiB).
                        String thumbnailUrl = task.thumbnailUrl;
                        URI remote = null;
                        if (thumbnailUrl != null) {
                            try {
                                remote = new URI(thumbnailUrl);
                            } catch (Throwable e) {
                                remote = null;
                            }
                        }
                        if (remote != null
                                && ArrayUtils.setOf(new String[]{"http", "https"}).contains(remote.getScheme())) {
                            String host = remote.getHost();
                            if (host != null && !StringUtils.isBlank(host)) {
                                HttpURLConnection connection = null;
                                try {
                                    HttpURLConnection opened = connector.openConnection(remote.toString(), onWifi);
                                    opened.setConnectTimeout(8000);
                                    opened.setReadTimeout(8000);
                                    List sources = task.sources;
                                    DownloadSource first = (DownloadSource) (sources.isEmpty() ? null : sources.get(0));
                                    if (first != null) {
                                        // Only the first source's User-Agent header is copied,
                                        // matched case-insensitively. Other headers and cookies
                                        // are not sent with the thumbnail request.
                                        Iterator headerIterator = first.headers.entrySet().iterator();
                                        Object found;
                                        do {
                                            if (!headerIterator.hasNext()) {
                                                found = null;
                                                break;
                                            }
                                            found = headerIterator.next();
                                        } while (!StringOps.equalsIgnoreCase((String) ((Map.Entry) found).getKey(),
                                                "User-Agent"));
                                        Map.Entry entry = (Map.Entry) found;
                                        if (entry != null) {
                                            opened.setRequestProperty("User-Agent", (String) entry.getValue());
                                        }
                                    }
                                    connection = opened;
                                    int responseCode = connection.getResponseCode();
                                    // An unknown length of -1 passes this check, so the read loop
                                    // below enforces the same 5 MiB cap as bytes arrive.
                                    if (200 <= responseCode && responseCode < 300
                                            && connection.getContentLengthLong() <= 5242880L) {
                                        InputStream inputStream = connection.getInputStream();
                                        byte[] bytes = null;
                                        boolean stopped = false;
                                        try {
                                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                            byte[] chunk = new byte[8192];
                                            while (true) {
                                                if (released || Thread.currentThread().isInterrupted()) {
                                                    stopped = true;
                                                    break;
                                                }
                                                int read = inputStream.read(chunk);
                                                if (read < 0) {
                                                    bytes = buffer.toByteArray();
                                                    break;
                                                }
                                                // A body that would exceed the cap ends the loop
                                                // with bytes still null, so nothing is decoded or
                                                // saved.
                                                if (buffer.size() + read > 5242880) {
                                                    break;
                                                }
                                                buffer.write(chunk, 0, read);
                                            }
                                        } catch (Throwable e) {
                                            StreamUtils.closeFinally(inputStream, e);
                                            throw e;
                                        }
                                        if (stopped) {
                                            StreamUtils.closeFinally(inputStream, null);
                                        } else {
                                            inputStream.close();
                                        }
                                        if (bytes != null) {
                                            bitmap = decodeThumbnail(bytes);
                                            if (bitmap != null) {
                                                downloaded = saveThumbnail(task.taskId, bitmap);
                                                bitmap.recycle();
                                            }
                                        }
                                    }
                                    connection.disconnect();
                                } catch (Exception e) {
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                } catch (Throwable e) {
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                    throw e;
                                }
                            }
                        }
                    }
                    if (downloaded == null) {
                        continue;
                    }
                    thumbnail = downloaded;
                }
                // The second check under the lock catches a task that was replaced, changed state
                // or got its own thumbnail during extraction. The new file is then deleted so it
                // is not left orphaned.
                synchronized (task) {
                    if (tasks.get(task.taskId) != task || task.state != TaskStatus.COMPLETED
                            || isLocalFileUri(task.localThumbnailUri)) {
                        deleteFileUri(thumbnail);
                        continue;
                    }
                    task.localThumbnailUri = thumbnail;
                }
                notifyTaskChanged(task);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Maps a stored destination URI back to the exported file. It returns the file only if it lies
     * directly in the app's folder under external Movies and is a regular file; otherwise it
     * returns null. Canonical paths are compared, so ".." segments or links that lead elsewhere
     * give null. IO errors from canonicalisation are rethrown.
     */
    public final File resolveLocalFile(String uriValue) {
        try {
            Uri uri;
            try {
                uri = Uri.parse(uriValue);
            } catch (Throwable e) {
                uri = null;
            }
            File file = null;
            if (uri != null) {
                String moviesDir = Environment.DIRECTORY_MOVIES;
                Context context = this.context;
                File externalFilesDir = context.getExternalFilesDir(moviesDir);
                if (externalFilesDir != null) {
                    File appDir = new File(externalFilesDir, "FenbeNex");
                    if (!appDir.isDirectory()) {
                        appDir = null;
                    }
                    if (appDir != null) {
                        File canonicalDir = appDir.getCanonicalFile();
                        if (canonicalDir != null) {
                            String scheme = uri.getScheme();
                            File candidate = null;
                            if (scheme != null) {
                                switch (scheme) {
                                    case "content": {
                                        // A content: URI must use this app's "<package>.files"
                                        // authority, the one exportToMediaStore uses, and start
                                        // with the downloaded_videos segment. Only its last
                                        // segment is looked up inside the folder, for example
                                        // ".../downloaded_videos/clip.mp4" gives folder/clip.mp4.
                                        if (!Equality.areEqual(uri.getAuthority(), context.getPackageName() + ".files")) {
                                            return file;
                                        }
                                        List pathSegments = uri.getPathSegments();
                                        if (!Equality.areEqual(pathSegments.isEmpty() ? null : pathSegments.get(0),
                                                "downloaded_videos")) {
                                            return file;
                                        }
                                        String lastPathSegment = uri.getLastPathSegment();
                                        if (lastPathSegment != null) {
                                            candidate = new File(canonicalDir, lastPathSegment);
                                        }
                                        break;
                                    }
                                    case "file": {
                                        String path = uri.getPath();
                                        if (path != null) {
                                            candidate = new File(path);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            // A file: URI is accepted only when its canonical parent is exactly
                            // the folder. A file in a subfolder of it therefore fails this test.
                            if (candidate != null) {
                                File canonicalFile = candidate.getCanonicalFile();
                                if (canonicalFile != null
                                        && Equality.areEqual(canonicalFile.getParentFile(), canonicalDir)
                                        && canonicalFile.isFile()) {
                                    file = canonicalFile;
                                }
                            }
                        }
                    }
                }
            }
            return file;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stores the sink and replays every task as a snapshot, sorted with RecordComparator and
     * posted to the main looper. A new listener therefore starts with the full list and not only
     * with later changes.
     */
    @Override
    public final void onListen(EventSink listener) {
        this.listener = listener;
        Collection values = tasks.values();
        for (NativeDownloadTask task : (List<NativeDownloadTask>) CollectionUtils.sortedWith(values,
                new RecordComparator(1))) {
            Map info = task.toTaskInfo();
            mainHandler.post(new CallbackTask(this, task, info, 5));
        }
    }

    /**
     * source configures the retriever's data source. Audio uses the embedded picture through
     * decodeThumbnail. Any failure, including one in source, gives null. A decoded bitmap is
     * recycled after saving, and the retriever is always released in its own try.
     */
    public final String extractThumbnail(String taskId, boolean audioOnly, Function1 source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String thumbnail = null;
        Bitmap bitmap = null;
        try {
            source.invoke(retriever);
            if (audioOnly) {
                byte[] embedded = retriever.getEmbeddedPicture();
                if (embedded != null) {
                    bitmap = decodeThumbnail(embedded);
                } else {
                    bitmap = null;
                }
            } else {
                // Takes the sync frame closest to 1 second (option 2 is OPTION_CLOSEST_SYNC),
                // scaled to fit within 320×180.
                bitmap = retriever.getScaledFrameAtTime(1000000L, 2, 320, 180);
            }
            if (bitmap != null) {
                thumbnail = saveThumbnail(taskId, bitmap);
            }
        } catch (Throwable ignored) {
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        try {
            retriever.release();
        } catch (Throwable ignored) {
        }
        return thumbnail;
    }

    /**
     * Removes an exported copy. content: URIs go through the content resolver, file: URIs are
     * deleted by path, and other schemes are ignored. Errors are not caught here, which is why
     * runTask wraps its call in a try.
     */
    public final void deleteUri(String uriValue) {
        Uri uri = Uri.parse(uriValue);
        String scheme = uri.getScheme();
        if (scheme != null) {
            switch (scheme) {
                case "content":
                    context.getContentResolver().delete(uri, null, null);
                    return;
                case "file": {
                    String path = uri.getPath();
                    if (path != null) {
                        new File(path).delete();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Deletes a thumbnail given as a file: URI. Any other scheme, a parse failure or a path that
     * cannot be canonicalised is ignored. Because the parent directory is compared, a path such as
     * download_thumbnails/../x resolves outside the directory and is left alone.
     */
    public final void deleteFileUri(String rawUri) {
        Uri uri;
        try {
            uri = Uri.parse(rawUri);
        } catch (Throwable e) {
            uri = null;
        }
        if (uri != null && Equality.areEqual(uri.getScheme(), "file")) {
            String path = uri.getPath();
            if (path != null) {
                File file = new File(path);
                File thumbnailDirectory;
                try {
                    thumbnailDirectory = new File(context.getFilesDir(), "download_thumbnails").getCanonicalFile();
                } catch (Throwable e) {
                    thumbnailDirectory = null;
                }
                if (thumbnailDirectory != null) {
                    File canonicalFile;
                    try {
                        canonicalFile = file.getCanonicalFile();
                    } catch (Throwable e) {
                        canonicalFile = null;
                    }
                    // Only files directly inside the thumbnail directory may be removed.
                    if (canonicalFile != null && Equality.areEqual(canonicalFile.getParentFile(), thumbnailDirectory)) {
                        canonicalFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Fetches one source into file, resuming from the file's current length. There are three
     * routes: HLS when formatId starts with "hls-" or the URL path ends in .m3u8; range-chunked
     * requests when httpChunkSizeBytes is positive; otherwise one request with Range and If-Range.
     * Status errors become CodedIoException with formatId as detail. entityTag, lastModified and
     * estimatedBytes are written back into the source for later resumes and for sumSizes.
     */
    public final void downloadSource(NativeDownloadTask task, DownloadSource source, File file, int sourceIndex,
            AtomicReference control) {
        try {
            String formatId = source.formatId;
            boolean resumed = true;
            // Both tests ignore case and drop the query string, so "hls-720" and
            // ".../index.M3U8?sig=x" both take the HLS route at the end.
            if (!StringOps.startsWith(formatId, "hls-", true)
                    && !StringOps.endsWith(StringUtils.substringBefore(source.resourceUrl, '?'), ".m3u8", true)) {
                Long configuredChunk = source.httpChunkSizeBytes;
                if (configuredChunk != null && configuredChunk.longValue() > 0L) {
                    Long chunk = source.httpChunkSizeBytes;
                    if (chunk != null) {
                        if (chunk.longValue() <= 0L) {
                            chunk = null;
                        }
                        if (chunk != null) {
                            long chunkBytes = chunk;
                            long length;
                            // Each pass requests the next chunk from the current file length on a
                            // new connection. The loop repeats while the pass added bytes and the
                            // expected size is not yet reached. A pass that adds nothing ends in
                            // the no-new-data IOException.
                            do {
                                checkCancelled(control);
                                File existingPart = file.exists() ? file : null;
                                length = existingPart != null ? existingPart.length() : 0L;
                                // The file already holds at least the known size, so progress is
                                // reported and no request is made.
                                Long knownTotal = source.estimatedBytes;
                                if (knownTotal != null && knownTotal.longValue() > 0L
                                        && length >= knownTotal.longValue()) {
                                    updateProgress(task, sourceIndex, length, System.currentTimeMillis(), null, null);
                                    return;
                                }
                                // Each request asks for a random 95-100% of the configured chunk size.
                                long minChunk = Math.max(1L, 95 * chunkBytes / 100);
                                // With a chunk of 1,000,000 and length 0, minChunk is 950,000, so
                                // end falls between 949,999 and 998,999 (nextLong excludes its
                                // upper bound). For a 500,000-byte resource, end is capped at
                                // 499,999.
                                long end = (minChunk < chunkBytes
                                        ? ThreadLocalRandom.current().nextLong(minChunk, chunkBytes)
                                        : chunkBytes) + length - 1L;
                                Long sizeLimit = source.estimatedBytes;
                                if (sizeLimit != null && sizeLimit.longValue() > 0L) {
                                    end = Math.min(end, sizeLimit.longValue() - 1L);
                                }
                                String range = "bytes=" + length + "-" + end;
                                checkCancelled(control);
                                HttpURLConnection connection = connector.openConnection(source.resourceUrl, onWifi);
                                try {
                                    connection.setInstanceFollowRedirects(true);
                                    connection.setConnectTimeout(20000);
                                    connection.setReadTimeout(30000);
                                    connection.setRequestMethod("GET");
                                    // Identity encoding keeps Range offsets equal to the bytes
                                    // written to disk. The loop below skips Cookie and
                                    // Accept-Encoding so the source's headers cannot override
                                    // either.
                                    connection.setRequestProperty("Accept-Encoding", "identity");
                                    for (Map.Entry entry : (Set<Map.Entry>) source.headers.entrySet()) {
                                        String key = (String) entry.getKey();
                                        String value = (String) entry.getValue();
                                        if (!StringOps.equalsIgnoreCase(key, "Cookie")
                                                && !StringOps.equalsIgnoreCase(key, "Accept-Encoding")
                                                && !StringUtils.isBlank(key)) {
                                            connection.setRequestProperty(key, value);
                                        }
                                    }
                                    String cookie;
                                    // For TikTok hosts the WebView's current cookies for the site
                                    // are used. Otherwise, or when the WebView has none, the
                                    // source's stored cookies are sent.
                                    if (isTikTokUrl(source.resourceUrl)) {
                                        cookie = CookieManager.getInstance().getCookie("https://www.tiktok.com/");
                                    } else {
                                        cookie = null;
                                    }
                                    if (cookie == null) {
                                        cookie = source.cookies;
                                    }
                                    if (cookie != null && !StringUtils.isBlank(cookie)) {
                                        connection.setRequestProperty("Cookie", cookie);
                                    }
                                    connection.setRequestProperty("Range", range);
                                    connection.connect();
                                    int responseCode = connection.getResponseCode();
                                    // In chunked mode a 416 means success only when the server's
                                    // reported size equals what is already on disk, for example a
                                    // total of 5000 with 5000 bytes stored. Anything else is
                                    // treated as an HTTP failure.
                                    if (responseCode == 416) {
                                        Long total = unsatisfiedRangeTotal(connection);
                                        if (total == null || total <= 0L || length != total.longValue()) {
                                            throw new CodedIoException(source.formatId, responseCode);
                                        }
                                        source.estimatedBytes = total;
                                        updateProgress(task, sourceIndex, total, System.currentTimeMillis(), null, null);
                                        return;
                                    }
                                    if (responseCode < 200 || responseCode >= 300) {
                                        String host;
                                        try {
                                            host = new URI(source.resourceUrl).getHost();
                                        } catch (Throwable e) {
                                            host = null;
                                        }
                                        Log.w("FenbeNexDownload",
                                                "HTTP " + responseCode + " for task " + task.taskId + ", format "
                                                + source.formatId + ", host " + host + ", range " + range + ".");
                                        throw new CodedIoException(source.formatId, responseCode);
                                    }
                                    ensureMediaContent(connection);
                                    // A non-empty file needs a 206 that starts exactly at length.
                                    // A 200 would resend the resource from byte 0, so it fails
                                    // instead of overwriting. For length 0, either a 200 or a 206
                                    // starting at 0 is accepted.
                                    boolean partial = length > 0L && responseCode == 206;
                                    if (responseCode == 206) {
                                        Long start = rangeStart(connection);
                                        if (start == null || start.longValue() != length) {
                                            throw new IOException("\u670d\u52a1\u5668\u8fd4\u56de\u7684\u5206\u6bb5\u8d77\u70b9\u4e0e\u8bf7\u6c42\u4e0d\u4e00\u81f4\u3002");
                                        }
                                    }
                                    if (!partial && length > 0L) {
                                        throw new IOException("\u670d\u52a1\u5668\u62d2\u7edd\u7ee7\u7eed\u5206\u6bb5\u4e0b\u8f7d\u3002");
                                    }
                                    long offset = partial ? length : 0L;
                                    // On a partial response, the validators from this response
                                    // replace the stored ones, and missing headers keep the old
                                    // values. On a fresh response, missing headers clear them.
                                    String etag = connection.getHeaderField("ETag");
                                    if (etag == null || StringUtils.isBlank(etag)) {
                                        etag = partial ? source.entityTag : null;
                                    }
                                    source.entityTag = etag;
                                    String lastModified = connection.getHeaderField("Last-Modified");
                                    if (lastModified == null || StringUtils.isBlank(lastModified)) {
                                        lastModified = partial ? source.lastModified : null;
                                    }
                                    source.lastModified = lastModified;
                                    // offset is the stored length for a partial response, so a
                                    // Content-Length-only answer still yields the full size.
                                    Long total = totalLength(connection, offset);
                                    if (total == null) {
                                        total = source.estimatedBytes;
                                    }
                                    source.estimatedBytes = total;
                                    synchronized (task) {
                                        task.totalBytes = sumSizes(task.sources);
                                        task.updatedAtEpochMs = System.currentTimeMillis();
                                    }
                                    notifyTaskChanged(task);
                                    File parentFile = file.getParentFile();
                                    if (parentFile != null) {
                                        parentFile.mkdirs();
                                    }
                                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                                    try {
                                        BufferedOutputStream output = new BufferedOutputStream(
                                                new FileOutputStream(file, partial));
                                        try {
                                            byte[] buffer = new byte[65536];
                                            long lastReport = 0L;
                                            while (true) {
                                                checkCancelled(control);
                                                int read = input.read(buffer);
                                                if (read < 0) {
                                                    break;
                                                }
                                                output.write(buffer, 0, read);
                                                long currentTime = System.currentTimeMillis();
                                                if (currentTime - lastReport >= 350L) {
                                                    updateProgress(task, sourceIndex, file.length(), currentTime, null,
                                                            null);
                                                    lastReport = currentTime;
                                                }
                                            }
                                            output.flush();
                                        } catch (Throwable e) {
                                            StreamUtils.closeFinally(output, e);
                                            throw e;
                                        }
                                        output.close();
                                    } catch (Throwable e) {
                                        StreamUtils.closeFinally(input, e);
                                        throw e;
                                    }
                                    input.close();
                                    updateProgress(task, sourceIndex, file.length(), System.currentTimeMillis(), null,
                                            null);
                                } finally {
                                    connection.disconnect();
                                }
                                // With no size known even after the response, the first chunk is
                                // taken as the whole file and the method returns.
                                Long expected = source.estimatedBytes;
                                if (expected == null) {
                                    return;
                                }
                                long expectedBytes = expected;
                                if (file.length() >= expectedBytes) {
                                    return;
                                }
                            } while (file.length() > length);
                            // Reached only after a pass that wrote nothing while the file is still
                            // short of the expected size.
                            throw new IOException("\u5206\u6bb5\u4e0b\u8f7d\u6ca1\u6709\u53d6\u5f97\u65b0\u6570\u636e\u3002");
                        }
                        ErrorToast.fail("\u5206\u6bb5\u5927\u5c0f\u65e0\u6548\u3002");
                        return;
                    }
                    StateErrors.fail("Required value was null.");
                    return;
                }
                long lastReport = 0L;
                File existing = file.exists() ? file : null;
                long length;
                if (existing != null) {
                    length = existing.length();
                } else {
                    length = 0L;
                }
                checkCancelled(control);
                // Plain route: a single request, resumed with Range from the current length when
                // the file already holds data.
                HttpURLConnection connection = connector.openConnection(source.resourceUrl, onWifi);
                try {
                    connection.setInstanceFollowRedirects(true);
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("GET");
                    for (Map.Entry entry : (Set<Map.Entry>) source.headers.entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        if (!StringOps.equalsIgnoreCase(key, "Cookie") && !StringUtils.isBlank(key)) {
                            connection.setRequestProperty(key, value);
                        }
                    }
                    String cookie;
                    if (isTikTokUrl(source.resourceUrl)) {
                        cookie = CookieManager.getInstance().getCookie("https://www.tiktok.com/");
                    } else {
                        cookie = null;
                    }
                    if (cookie == null) {
                        cookie = source.cookies;
                    }
                    if (cookie != null && !StringUtils.isBlank(cookie)) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    if (length > 0L) {
                        // Resuming needs a strong validator; weak ETags are not usable for If-Range.
                        String validator = source.entityTag;
                        if (validator == null || StringUtils.isBlank(validator)
                                || StringOps.startsWith(validator, "W/", true)) {
                            validator = null;
                        }
                        if (validator == null) {
                            validator = source.lastModified;
                            if (validator == null || StringUtils.isBlank(validator)) {
                                validator = null;
                            }
                        }
                        // Without a validator, the partial file cannot be matched to the server's
                        // copy. It is deleted and the method starts again. The recursion ends
                        // because the next call sees length 0 and sends no Range.
                        if (validator == null) {
                            if (!file.delete() && file.exists()) {
                                throw new IOException("\u65e0\u6cd5\u91cd\u7f6e\u7f3a\u5c11\u8d44\u6e90\u6821\u9a8c\u4fe1\u606f\u7684\u65ad\u70b9\u6587\u4ef6\u3002");
                            }
                            downloadSource(task, source, file, sourceIndex, control);
                            return;
                        }
                        // If-Range makes the server answer 200 with the full body when the
                        // resource has changed. That answer is handled below as a fresh download.
                        connection.setRequestProperty("Range", "bytes=" + length + "-");
                        connection.setRequestProperty("If-Range", validator);
                    }
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // 416: when the reported size equals the stored length, the file is already
                    // complete. On a fresh request it is an HTTP failure. Otherwise the partial
                    // file is stale, so it is deleted and the download starts over from zero.
                    if (responseCode == 416) {
                        Long total = unsatisfiedRangeTotal(connection);
                        if (total != null && total > 0L && length == total.longValue()) {
                            source.estimatedBytes = total;
                            synchronized (task) {
                                task.totalBytes = sumSizes(task.sources);
                                task.updatedAtEpochMs = System.currentTimeMillis();
                            }
                            updateProgress(task, sourceIndex, total, System.currentTimeMillis(), null, null);
                            return;
                        }
                        if (length <= 0L) {
                            throw new CodedIoException(source.formatId, responseCode);
                        }
                        if (!file.delete() && file.exists()) {
                            throw new IOException("\u65e0\u6cd5\u91cd\u7f6e\u4e0d\u5b8c\u6574\u7684\u65ad\u70b9\u6587\u4ef6\u3002");
                        }
                        downloadSource(task, source, file, sourceIndex, control);
                        return;
                    }
                    if (200 > responseCode || responseCode >= 300) {
                        throw new CodedIoException(source.formatId, responseCode);
                    }
                    ensureMediaContent(connection);
                    // resumed stays true only for a 206 answer to a request that had data on disk.
                    if (length <= 0L || responseCode != 206) {
                        resumed = false;
                    }
                    if (resumed) {
                        Long start = rangeStart(connection);
                        // A 206 that starts elsewhere means the validators no longer describe this
                        // file. They are cleared, the file is deleted, and the recursive call
                        // downloads from zero.
                        if (start == null || start.longValue() != length) {
                            source.entityTag = null;
                            source.lastModified = null;
                            if (!file.delete() && file.exists()) {
                                throw new IOException("\u65e0\u6cd5\u91cd\u7f6e\u670d\u52a1\u5668\u62d2\u7edd\u7684\u65ad\u70b9\u6587\u4ef6\u3002");
                            }
                            downloadSource(task, source, file, sourceIndex, control);
                            return;
                        }
                    }
                    // A 200 to a resume request carries the whole resource, so the partial file is
                    // dropped and writing starts at byte 0.
                    if (!resumed && length > 0L) {
                        file.delete();
                    }
                    if (!resumed) {
                        length = 0L;
                    }
                    String etag = connection.getHeaderField("ETag");
                    if (etag == null || StringUtils.isBlank(etag)) {
                        etag = resumed ? source.entityTag : null;
                    }
                    source.entityTag = etag;
                    String lastModified = connection.getHeaderField("Last-Modified");
                    if (lastModified == null || StringUtils.isBlank(lastModified)) {
                        lastModified = resumed ? source.lastModified : null;
                    }
                    source.lastModified = lastModified;
                    // length is 0 here for a fresh download, so totalLength adds nothing to
                    // Content-Length.
                    Long total = totalLength(connection, length);
                    source.estimatedBytes = total == null ? source.estimatedBytes : total;
                    synchronized (task) {
                        task.totalBytes = sumSizes(task.sources);
                        task.updatedAtEpochMs = System.currentTimeMillis();
                    }
                    notifyTaskChanged(task);
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    try {
                        // Append mode is used only when resuming; a fresh download truncates the
                        // file.
                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file, resumed));
                        try {
                            byte[] buffer = new byte[65536];
                            while (true) {
                                checkCancelled(control);
                                int read = input.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                                long currentTime = System.currentTimeMillis();
                                if (currentTime - lastReport >= 350L) {
                                    updateProgress(task, sourceIndex, file.length(), currentTime, null, null);
                                    lastReport = currentTime;
                                }
                            }
                            output.flush();
                        } catch (Throwable e) {
                            StreamUtils.closeFinally(output, e);
                            throw e;
                        }
                        output.close();
                    } catch (Throwable e) {
                        StreamUtils.closeFinally(input, e);
                        throw e;
                    }
                    input.close();
                    updateProgress(task, sourceIndex, file.length(), System.currentTimeMillis(), null, null);
                    return;
                } finally {
                    connection.disconnect();
                }
            }
            // downloadHls writes the stream into file, checks the control through ControlCheck and
            // reports segments through SegmentProgress. Afterwards the source's size becomes the
            // file length (null when 0), and downloadedBytes is recounted from every part file on
            // disk.
            try {
                ListHelpers.downloadHls(source.resourceUrl, file, source.headers, source.cookies, new ControlCheck(control, 2),
                        new SegmentProgress(this, task, sourceIndex), new PromptCallback(1, this, control));
                long length = file.length();
                Long boxedLength = length;
                source.estimatedBytes = length <= 0L ? null : boxedLength;
                synchronized (task) {
                    task.totalBytes = sumSizes(task.sources);
                    IntIterator iterator = ListFactory.indices(task.sources).iterator();
                    long downloaded = 0L;
                    while (iterator.hasNext()) {
                        int index = iterator.nextInt();
                        DownloadSource part = (DownloadSource) task.sources.get(index);
                        File partFile = new File(taskDir(task.taskId),
                                "source_" + index + "." + mapContainer(part.container) + ".part");
                        if (!partFile.exists()) {
                            partFile = null;
                        }
                        downloaded += partFile != null ? partFile.length() : 0L;
                    }
                    task.downloadedBytes = downloaded;
                    task.updatedAtEpochMs = System.currentTimeMillis();
                }
                notifyTaskChanged(task);
                return;
            } catch (InterruptedException e) {
                checkCancelled(control);
                throw new IOException("HLS \u4e0b\u8f7d\u88ab\u4e2d\u65ad\u3002");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Downloads the sources in order into dir/source_<i>.<ext>.part and returns the files in
     * source order. Example with refreshAttempts 0: a 403 leads to an exact refresh (count 1);
     * another 403 leads to a refresh that excludes the failing format (count 2); a third is
     * thrown. Each refresh deletes the part files, so the loop restarts from the first source.
     */
    public final ArrayList<File> downloadAllSources(NativeDownloadTask task, File dir,
            AtomicReference<StopMode> control, int refreshAttempts) throws CodedIoException {
        while (true) {
            boolean exactRoute = false;
            try {
                // downloadWithRetry throws CodedIoException without declaring it.
                if (false) {
                    throw (CodedIoException) null;
                }
                Iterable sources = task.sources;
                ArrayList<File> files = new ArrayList<>(ListUtils.sizeOrDefault(sources));
                Iterator iterator = sources.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    int nextIndex = index + 1;
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    DownloadSource source = (DownloadSource) next;
                    File file = new File(dir, "source_" + index + "." + mapContainer(source.container) + ".part");
                    downloadWithRetry(task, source, file, index, control);
                    files.add(file);
                    index = nextIndex;
                }
                return files;
            } catch (CodedIoException failure) {
                // Only codes in REFRESH_STATUS_CODES on a YouTube page trigger a refresh. Any
                // other CodedIoException, or a third one, is rethrown to runTask.
                if (refreshAttempts < 2) {
                    Set codes = REFRESH_STATUS_CODES;
                    int code = failure.code;
                    if (codes.contains(code) && isYouTubeUrl(task.webpageUrl)) {
                        checkCancelled(control);
                        String taskId = task.taskId;
                        int attempt = refreshAttempts + 1;
                        Log.i("FenbeNexDownload",
                                "Refreshing expired YouTube sources for task " + taskId + " after HTTP " + code
                                + "; attempt " + attempt + ".");
                        // Only the first refresh keeps the exact formats. When runTask has already
                        // refreshed, the count starts at 1, so the only refresh left here excludes
                        // the failing format.
                        if (refreshAttempts == 0) {
                            exactRoute = true;
                        }
                        String failedFormatId = failure.detail;
                        refreshSources(task, dir, this.sourceResolver, exactRoute, failedFormatId);
                        checkCancelled(control);
                        refreshAttempts = attempt;
                        continue;
                    }
                }
                throw failure;
            }
        }
    }

    /**
     * Up to three calls to downloadSource, each resuming from the part file. A DownloadIoException
     * (non-media content) and any 4xx status fail at once, so a 403 reaches the refresh in
     * downloadAllSources without delay. Other IOExceptions wait 1 s after the first failure and 2
     * s after the second; the third failure is thrown. Exceptions that are not IOExceptions pass
     * straight through.
     */
    public final void downloadWithRetry(NativeDownloadTask task, DownloadSource source, File target,
            int sourceIndex, AtomicReference<StopMode> control) {
        try {
            IOException failure = null;
            int attempt = 0;
            while (attempt < 3) {
                checkCancelled(control);
                try {
                    // downloadSource throws IOException without declaring it.
                    if (false) {
                        throw (IOException) null;
                    }
                    downloadSource(task, source, target, sourceIndex, control);
                    return;
                } catch (IOException e) {
                    failure = e;
                    if (failure instanceof DownloadIoException) {
                        throw failure;
                    }
                    if (failure instanceof CodedIoException) {
                        int code = ((CodedIoException) failure).code;
                        if (400 <= code && code < 500) {
                            throw failure;
                        }
                    }
                    // Attempt 0 waits 1 s and attempt 1 waits 2 s. After attempt 2 there is no
                    // wait, because the loop ends and the failure is thrown.
                    if (attempt < 2) {
                        long deadline = System.currentTimeMillis() + (attempt + 1) * 1000L;
                        // The wait is split into sleeps of at most 200 ms with a control check
                        // before each, so a pause or cancel is noticed within about 200 ms. An
                        // interrupt restores the flag, and checkCancelled then reports it as a
                        // pause.
                        while (System.currentTimeMillis() < deadline) {
                            checkCancelled(control);
                            try {
                                Thread.sleep(Math.max(0L, Math.min(200L, deadline - System.currentTimeMillis())));
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                checkCancelled(control);
                            }
                        }
                    }
                    attempt++;
                }
            }
            throw failure == null ? new IOException("\u4e0b\u8f7d\u5931\u8d25\u3002") : failure;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Worker body for one task. It downloads the sources, merges one video and one audio file when
     * there are several, adds a seek index, exports, and extracts a thumbnail and codec summary.
     * stage records how far the run got. The catch blocks map failures to PAUSED, CANCELLED or
     * FAILED. The finally block records terminal outcomes, removes exports of unfinished runs,
     * releases the control and posts a CoordinatorAction.
     */
    public final void runTask(NativeDownloadTask task, AtomicReference<StopMode> control) {
        boolean start;
        synchronized (task) {
            start = task.getState() == TaskStatus.QUEUED;
            if (start) {
                task.setState(TaskStatus.DOWNLOADING);
                task.setErrorMessage(null);
                task.setUpdatedAtEpochMs(System.currentTimeMillis());
            }
        }
        // A task that is not QUEUED when the job starts, for example one paused or cancelled while
        // it waited in the pool, is not downloaded. A cancelled one has its progress and directory
        // cleared; the control is released either way.
        if (!start) {
            boolean cancelled;
            synchronized (task) {
                cancelled = task.getState() == TaskStatus.CANCELLED;
                if (cancelled) {
                    task.setDownloadedBytes(0L);
                    task.setCompletedUnits(null);
                    task.clearTotalUnits();
                }
            }
            if (cancelled) {
                FileDeleter.deleteRecursively(taskDir(task.taskId));
            }
            releaseControl(task, control);
            notifyTaskChanged(task);
            this.mainHandler.post(new CoordinatorAction(this, 2));
            return;
        }
        notifyTaskChanged(task);
        File dir = taskDir(task.taskId);
        dir.mkdirs();
        long startedAt = SystemClock.elapsedRealtime();
        String stage = "download";
        String destination = null;
        String thumbnail = null;
        String errorDetail = null;
        try {
            int refreshAttempts;
            // A marked task is re-resolved first with exact formats. That refresh uses up one of
            // the two refreshes, so downloadAllSources starts its count at 1.
            if (cancelledIds.remove(task.taskId)) {
                checkCancelled(control);
                Log.i("FenbeNexDownload",
                        "Refreshing YouTube sources before retrying failed task " + task.taskId + ".");
                refreshAndAdapt(this, task, dir, this.sourceResolver);
                refreshAttempts = 1;
            } else {
                refreshAttempts = 0;
            }
            ArrayList<File> files = downloadAllSources(task, dir, control, refreshAttempts);
            checkCancelled(control);
            Holder output = new Holder();
            String extension;
            String mimeType;
            // A single file is used as it is, with its extension and MIME type taken from the
            // first source.
            if (files.size() == 1) {
                extension = mapContainer(((DownloadSource) CollectionUtils.first(task.sources)).getContainer());
                mimeType = guessMimeType(extension, ((DownloadSource) CollectionUtils.first(task.sources)).streamType);
                output.value = CollectionUtils.first(files);
            } else {
                stage = "merge";
                synchronized (task) {
                    task.setState(TaskStatus.MERGING);
                    task.setUpdatedAtEpochMs(System.currentTimeMillis());
                }
                notifyTaskChanged(task);
                // files[i] belongs to sources[i] because downloadAllSources keeps the order. The
                // merge uses the first videoOnly and the first audioOnly source, and two combined
                // sources, for example, cannot be merged.
                Iterator videoIterator = task.sources.iterator();
                int videoIndex = 0;
                while (true) {
                    if (!videoIterator.hasNext()) {
                        videoIndex = -1;
                        break;
                    }
                    if (Equality.areEqual(((DownloadSource) videoIterator.next()).streamType, "videoOnly")) {
                        break;
                    }
                    videoIndex++;
                }
                Iterator audioIterator = task.sources.iterator();
                int audioIndex = 0;
                while (true) {
                    if (!audioIterator.hasNext()) {
                        audioIndex = -1;
                        break;
                    }
                    if (Equality.areEqual(((DownloadSource) audioIterator.next()).streamType, "audioOnly")) {
                        break;
                    }
                    audioIndex++;
                }
                if (videoIndex >= 0 && audioIndex >= 0) {
                    extension = "mp4";
                    output.value = new File(dir, "merged.mp4");
                    Mp4Remuxer.mergeTracks(files.get(videoIndex), files.get(audioIndex), (File) output.value,
                            new ControlCheck(control, 0));
                    mimeType = "video/mp4";
                } else {
                    // Two or more files must be exactly one video track plus one audio track; with no
                    // message, errorMessage gives the user the merge hint.
                    throw new IllegalArgumentException();
                }
            }
            checkCancelled(control);
            output.value = ensureSeekable(task, (File) output.value, extension, mimeType, dir, control);
            checkCancelled(control);
            // The exported name is the sanitised title plus the extension. On a clash
            // exportToMediaStore adds a counter, giving "Clip.mp4" and then "Clip (2).mp4".
            String fileName = sanitizeFileName(task.getTitle()) + "." + extension;
            stage = "export";
            // stage becomes "export" before the copy, so a failure here is recorded against export
            // and not against merge.
            destination = exportToMediaStore((File) output.value, fileName, control);
            checkCancelled(control);
            thumbnail = extractThumbnail(task.taskId, Equality.areEqual(task.mediaKind(), "audio"),
                    new MergedFileSource(output, 0));
            String codecSummary = readCodecSummary(new MergedFileSource(output, 1));
            if (codecSummary == null) {
                codecSummary = describeCodecs(task.sources);
            }
            long length = ((File) output.value).length();
            // checkCancelled runs again under the task lock, so a cancel or pause that arrives
            // during export or extraction wins over completion. On completion the downloaded and
            // total bytes become the output length, and completed units are set to the total.
            synchronized (task) {
                checkCancelled(control);
                task.setState(TaskStatus.COMPLETED);
                task.setDestinationUri(destination);
                task.setLocalThumbnailUri(thumbnail);
                task.setMimeType(mimeType);
                task.setCodecSummary(codecSummary);
                task.setErrorMessage(null);
                task.setDownloadedBytes(length);
                Long boxedLength = length;
                task.setTotalBytes(length <= 0L ? null : boxedLength);
                Integer totalUnits = task.totalUnits;
                if (totalUnits != null) {
                    task.setCompletedUnits(totalUnits);
                }
                task.setUpdatedAtEpochMs(System.currentTimeMillis());
            }
            // Everything in the task directory except the output is deleted, which includes part
            // files and any intermediate merged or seekable file. The output itself is deleted
            // below when a content: URI shows that a copy now exists in the export folder.
            File[] leftovers = dir.listFiles();
            if (leftovers != null) {
                ArrayList stale = new ArrayList<>();
                for (File entry : leftovers) {
                    if (!Equality.areEqual(entry, output.value)) {
                        stale.add(entry);
                    }
                }
                int size = stale.size();
                int index = 0;
                while (index < size) {
                    Object entry = stale.get(index);
                    index++;
                    ((File) entry).delete();
                }
            }
            if (((File) output.value).exists() && StringOps.hasPrefix(destination, "content:")) {
                ((File) output.value).delete();
            }
        } catch (DownloadPausedException e) {
            // A pause keeps its reason, and becomes "manual" when none was set. Only a manual
            // pause clears the error message, so network or update text stays visible. A CANCELLED
            // state set meanwhile is left alone.
            synchronized (task) {
                if (task.getState() != TaskStatus.CANCELLED) {
                    task.setState(TaskStatus.PAUSED);
                    if (task.pauseReason == null) {
                        task.pauseReason = "manual";
                    }
                    if (Equality.areEqual(task.pauseReason, "manual")) {
                        task.setErrorMessage(null);
                    }
                    task.setUpdatedAtEpochMs(System.currentTimeMillis());
                }
            }
        } catch (NetworkLostException e) {
            // Network loss parks the task with the current blocker as its reason. It does not
            // apply to a cancelled or manually paused task, or after release.
            synchronized (task) {
                if (task.getState() != TaskStatus.CANCELLED && !Equality.areEqual(task.pauseReason, "manual")
                        && !released) {
                    pauseTask(task);
                }
            }
        } catch (DownloadCancelledException e) {
            // Cancel deletes the task directory, including the part files, and clears progress, so
            // a later start begins at zero.
            FileDeleter.deleteRecursively(dir);
            synchronized (task) {
                task.setState(TaskStatus.CANCELLED);
                task.setErrorMessage(null);
                task.setDownloadedBytes(0L);
                task.setCompletedUnits(null);
                task.clearTotalUnits();
                task.setUpdatedAtEpochMs(System.currentTimeMillis());
            }
        } catch (CancellationException e) {
            // A CancellationException, which ensureSeekable passes on, is told apart by the
            // control: CANCEL gives CANCELLED with cleared progress, and anything else gives
            // PAUSED.
            synchronized (task) {
                if (control.get() == StopMode.CANCEL) {
                    task.setState(TaskStatus.CANCELLED);
                    task.setDownloadedBytes(0L);
                    task.setCompletedUnits(null);
                    task.clearTotalUnits();
                } else {
                    task.setState(TaskStatus.PAUSED);
                }
                task.setErrorMessage(null);
                task.setUpdatedAtEpochMs(System.currentTimeMillis());
            }
        } catch (Throwable e) {
            // A requested pause wins over the error. An IOException while downloads are blocked
            // becomes a network wait. Everything else becomes FAILED with text from errorMessage.
            // errorDetail keeps the class and message for the record call.
            errorDetail = e.getClass().getSimpleName() + ": " + e.getMessage();
            synchronized (task) {
                if (task.getState() != TaskStatus.CANCELLED) {
                    if (control.get() == StopMode.PAUSE) {
                        task.setState(TaskStatus.PAUSED);
                        if (task.pauseReason == null) {
                            task.pauseReason = "manual";
                        }
                    } else if (e instanceof IOException && !canDownload()) {
                        pauseTask(task);
                    } else {
                        task.setState(TaskStatus.FAILED);
                        task.pauseReason = null;
                        task.setErrorMessage(errorMessage(e));
                    }
                    task.setUpdatedAtEpochMs(System.currentTimeMillis());
                }
            }
        } finally {
            // Only terminal states are recorded, together with the elapsed time. A completed run
            // records "download"; other runs record the stage they reached, and the detail is
            // "cancelled" or the error text.
            TaskStatus[] finished = new TaskStatus[3];
            TaskStatus completedStatus = TaskStatus.COMPLETED;
            finished[0] = completedStatus;
            finished[1] = TaskStatus.FAILED;
            TaskStatus cancelledStatus = TaskStatus.CANCELLED;
            finished[2] = cancelledStatus;
            if (ArrayUtils.setOf(finished).contains(task.getState())) {
                FormatSelector.INSTANCE.getInstance(this.context)
                        .record(task.getWebpageUrl(), task.getState() == completedStatus ? "download" : stage,
                                task.getState() == cancelledStatus ? "cancelled" : errorDetail,
                                SystemClock.elapsedRealtime() - startedAt);
            }
            boolean completed;
            synchronized (task) {
                if (task.getState() == cancelledStatus) {
                    task.setDownloadedBytes(0L);
                    task.setCompletedUnits(null);
                    task.clearTotalUnits();
                }
                completed = task.getState() == completedStatus;
            }
            // A run that did not complete deletes its exported copy and thumbnail, so a paused or
            // failed task leaves no half-finished export. The task directory stays unless the task
            // was cancelled, so part files can resume.
            if (!completed) {
                if (destination != null) {
                    try {
                        deleteUri(destination);
                    } catch (Throwable e) {
                        ListHelpers.createFailure(e);
                    }
                }
                if (thumbnail != null) {
                    deleteFileUri(thumbnail);
                }
            }
            if (task.getState() == TaskStatus.CANCELLED) {
                FileDeleter.deleteRecursively(dir);
            }
            // releaseControl runs before publishing, so a pending restart can requeue the task and
            // the listener sees that state.
            releaseControl(task, control);
            notifyTaskChanged(task);
            // Only a completed run schedules a scan.
            if (completed) {
                scheduleScan();
            }
            this.mainHandler.post(new CoordinatorAction(this, 2));
        }
    }

    /**
     * Copies the result into the app's external Movies/FenbeNex folder and returns a
     * FileProvider URI for it. The folder, the .nomedia marker and the reserved name are created
     * under storageLock, so two workers never claim the same name. Any failure deletes the
     * reserved destination.
     */
    public final String exportToMediaStore(File source, String fileName, AtomicReference<StopMode> control)
            throws IOException {
        // Reserving the name with createNewFile under storageLock means a second worker's
        // uniqueFile sees the file and picks the next counter.
        try {
            File destination;
            synchronized (storageLock) {
                File externalMovies = this.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                if (externalMovies == null) {
                    throw new IOException("\u5e94\u7528\u5a92\u4f53\u5b58\u50a8\u4e0d\u53ef\u7528\u3002");
                }
                File appMovies = new File(externalMovies, "FenbeNex");
                appMovies.mkdirs();
                if (!appMovies.isDirectory()) {
                    throw new IOException("\u65e0\u6cd5\u521b\u5efa\u5e94\u7528\u5a92\u4f53\u76ee\u5f55\u3002");
                }
                // A .nomedia file tells the platform media scanner to skip this folder, so exports
                // stay out of the shared gallery.
                File marker = new File(appMovies, ".nomedia");
                if (!marker.exists()) {
                    marker.createNewFile();
                }
                if (!marker.isFile()) {
                    throw new IOException("\u65e0\u6cd5\u4fdd\u62a4\u5e94\u7528\u5a92\u4f53\u76ee\u5f55\u3002");
                }
                destination = uniqueFile(appMovies, fileName);
                if (!destination.createNewFile()) {
                    throw new IOException("\u65e0\u6cd5\u9884\u7559\u4e0b\u8f7d\u6587\u4ef6\u540d\u3002");
                }
            }
            BufferedInputStream input;
            try {
                input = new BufferedInputStream(new FileInputStream(source));
            } catch (Throwable e) {
                destination.delete();
                throw e;
            }
            Throwable copyFailure;
            copy: {
                BufferedOutputStream output;
                try {
                    output = new BufferedOutputStream(new FileOutputStream(destination, false));
                } catch (Throwable e) {
                    copyFailure = e;
                    break copy;
                }
                try {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        // The copy checks the control between 64 KiB blocks. A pause or cancel
                        // thrown here is cleaned up and rethrown unchanged, so runTask still sees
                        // the original exception type.
                        checkCancelled(control);
                        int count = input.read(buffer);
                        if (count < 0) {
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                    output.flush();
                } catch (Throwable e) {
                    try {
                        StreamUtils.closeFinally(output, e);
                        throw e;
                    } catch (Throwable closeFailure) {
                        copyFailure = closeFailure;
                        break copy;
                    }
                }
                try {
                    output.close();
                } catch (Throwable e) {
                    copyFailure = e;
                    break copy;
                }
                try {
                    input.close();
                    // A last check after closing makes sure a cancel during the final block does
                    // not return a URI for a copy runTask is about to discard.
                    checkCancelled(control);
                    Context context = this.context;
                    // The "<package>.files" authority is the same one that resolveLocalFile
                    // accepts, so the stored URI can be mapped back to the file.
                    String uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", destination)
                            .toString();
                    return uri;
                } catch (Throwable e) {
                    destination.delete();
                    throw e;
                }
            }
            Throwable error;
            try {
                StreamUtils.closeFinally(input, copyFailure);
                error = copyFailure;
            } catch (Throwable e) {
                error = e;
            }
            // Closing the input may add its own failure to copyFailure. The reserved destination
            // is deleted before the error is thrown.
            destination.delete();
            throw error;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the exported file with its MIME type, or application/octet-stream when none is
     * stored. It checks under the task lock, so the state cannot change halfway. An unfinished
     * task or an empty file gives IllegalArgumentException, and a destination outside the app
     * folder gives IOException.
     */
    public final Pair exportTask(String taskId) throws IOException {
        NativeDownloadTask task = getTask(taskId);
        synchronized (task) {
            if (task.state != TaskStatus.COMPLETED) {
                throw new IllegalArgumentException("\u53ea\u80fd\u5bfc\u51fa\u5df2\u5b8c\u6210\u7684\u6587\u4ef6\u3002");
            }
            String destinationUri = task.destinationUri;
            if (destinationUri != null) {
                File file = resolveLocalFile(destinationUri);
                if (file != null) {
                    if (file.length() <= 0L) {
                        throw new IllegalArgumentException("\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664\u3002");
                    }
                    String mimeType = task.mimeType;
                    String type = mimeType == null ? "application/octet-stream" : mimeType;
                    return new Pair(file, type);
                }
            }
            throw new IOException("\u627e\u4e0d\u5230\u5df2\u4e0b\u8f7d\u6587\u4ef6\u3002");
        }
    }

    /**
     * The control is removed only if it is still the one given. A restart request that arrived
     * while the task ran is consumed here, whether or not it can be honoured. A PAUSED, QUEUED or
     * FAILED task is requeued and started, as long as the manager is not released and no update
     * wait is active.
     */
    public final void releaseControl(NativeDownloadTask task, AtomicReference control) {
        synchronized (task) {
            if (controls.remove(task.taskId, control)) {
                if (pendingRestarts.remove(task.taskId) && !released && !isUpdatePaused()) {
                    TaskStatus[] restartable = new TaskStatus[3];
                    restartable[0] = TaskStatus.PAUSED;
                    TaskStatus queued = restartable[1] = TaskStatus.QUEUED;
                    restartable[2] = TaskStatus.FAILED;
                    if (ArrayUtils.setOf(restartable).contains(task.state)) {
                        task.state = queued;
                        task.pauseReason = null;
                        task.errorMessage = null;
                        task.updatedAtEpochMs = System.currentTimeMillis();
                        startTask(task);
                    }
                }
            }
        }
    }

    @Override
    public final void onCancel() {
        this.listener = null;
    }

    /**
     * True while an update install is being prepared or before refreshBlockedUntil. It blocks
     * canDownload and releaseControl restarts, and takes priority over other reasons in pauseTask.
     */
    public final boolean isUpdatePaused() {
        return this.installing || System.currentTimeMillis() < this.refreshBlockedUntil;
    }

    /**
     * Only sets fields and does not publish. Each call site in this class holds the task's lock.
     * The reason follows a fixed priority: update wait, then settings not read, then Wi-Fi when
     * onWifi is set, else network. Example: ready, onWifi and no update give "wifi".
     */
    public final void pauseTask(NativeDownloadTask task) {
        task.state = TaskStatus.PAUSED;
        task.pauseReason = isUpdatePaused() ? "update" : !ready ? "initializing" : onWifi ? "wifi" : "network";
        task.errorMessage = isUpdatePaused() ? "\u7b49\u5f85\u5e94\u7528\u66f4\u65b0"
                : !ready ? "\u6b63\u5728\u8bfb\u53d6\u4e0b\u8f7d\u8bbe\u7f6e"
                : onWifi ? "\u7b49\u5f85\u53ef\u7528 Wi-Fi" : "\u7b49\u5f85\u7f51\u7edc\u6062\u590d";
        task.updatedAtEpochMs = System.currentTimeMillis();
    }

    /**
     * Sets seekRepairVersion to 1 for a completed task that is still in the map. It saves only
     * when the value changed and does not notify the listener.
     */
    public final void markOpened(NativeDownloadTask task) {
        boolean changed;
        synchronized (task) {
            if (tasks.get(task.taskId) == task && task.state == TaskStatus.COMPLETED
                    && task.seekRepairVersion < 1) {
                task.seekRepairVersion = 1;
                changed = true;
            } else {
                changed = false;
            }
        }
        if (changed) {
            persistTasks();
        }
    }

    /**
     * Requires ready settings, no update wait, and an active network from the connector that
     * matches the current Wi-Fi setting.
     */
    public final boolean canDownload() {
        return this.ready && !this.isUpdatePaused() && this.connector.activeNetwork(this.onWifi) != null;
    }

    // Lets checked exceptions pass through methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
