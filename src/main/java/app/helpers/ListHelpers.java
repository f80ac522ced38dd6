package app.helpers;

import app.download2.NativeDownloadTask;
import app.download2.TaskStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List helpers from kotlin.collections, the stored-task reader and the HLS segment downloader.
 */
public final class ListHelpers {
    private ListHelpers() {
    }

    /** Ends a buildList {} block: the filled list, read-only. */
    public static List build(List builder) {
        return Collections.unmodifiableList(builder);
    }

    /** A read-only list of one element. */
    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }

    /** The failed result of a runCatching {} whose value is not used. */
    public static Object createFailure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    /**
     * Reads one task written by NativeDownloadTask.toJson. taskId, title, webpageUrl, sources and
     * createdAtEpochMs are required; every other field has a default, so saves made before a field
     * existed still load. Absent and JSON-null values read as null.
     */
    public static NativeDownloadTask taskFromJson(JSONObject json) throws JSONException {
        JSONArray sourceArray = json.getJSONArray("sources");
        ArrayList sources = new ArrayList<>(sourceArray.length());
        for (int index = 0; index < sourceArray.length(); index++) {
            sources.add(helpers.ArrayUtils.fromJson(sourceArray.getJSONObject(index)));
        }
        long createdAt = json.getLong("createdAtEpochMs");
        Object totalBytes = json.opt("totalBytes");
        Object completedUnits = json.opt("completedUnits");
        Object totalUnits = json.opt("totalUnits");
        return new NativeDownloadTask(json.getString("taskId"), json.getString("title"),
                json.getString("webpageUrl"), optText(json, "thumbnailUrl"), sources, createdAt,
                json.optLong("updatedAtEpochMs", createdAt), TaskStatus.fromValue(optText(json, "state")),
                json.optLong("downloadedBytes", 0L),
                totalBytes instanceof Number ? Long.valueOf(((Number) totalBytes).longValue()) : null,
                completedUnits instanceof Number ? Integer.valueOf(((Number) completedUnits).intValue()) : null,
                totalUnits instanceof Number ? Integer.valueOf(((Number) totalUnits).intValue()) : null,
                optText(json, "destinationUri"), optText(json, "localThumbnailUri"), optText(json, "mimeType"),
                optText(json, "codecSummary"), optText(json, "errorMessage"), json.optInt("seekRepairVersion", 0),
                optText(json, "pauseReason"));
    }

    private static String optText(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Downloads an HLS playlist's segments in order into out. open turns a URL into an unconnected
     * connection on the eligible network, check throws on pause or cancel, and progress receives
     * (bytes written, completed segments, total segments).
     */
    public static void downloadHls(String playlistUrl, File out, Map headers, String cookie, Function0 check,
            Function3 progress, Function1 open) throws IOException, InterruptedException {
        throw new UnsupportedOperationException(
                "Downloads: HLS sources, merging a video-only and an audio-only source, seek-index repair");
    }
}
