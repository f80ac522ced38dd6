package app.helpers;

import app.download2.NativeDownloadTask;
import app.download2.TaskStatus;

import app.download2.CodedIoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // A view, not a copy: later changes to builder still show through the returned list.
        return Collections.unmodifiableList(builder);
    }

    /** A read-only list of one element. */
    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }

    /** Same as listOf(element). */
    public static List singletonListOf(Object element) {
        return CollectionsKt.listOf(element);
    }

    /** The failed result of a runCatching {} whose value is not used. */
    public static Object createFailure(Throwable exception) {
        // Returns Kotlin's internal failure value wrapping exception. Nothing is thrown here.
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
            sources.add(helpers.DownloadSourceJson.fromJson(sourceArray.getJSONObject(index)));
        }
        // createdAt doubles as the default for updatedAtEpochMs, so an old save reads as never
        // updated.
        long createdAt = json.getLong("createdAtEpochMs");
        // opt keeps absence and JSON null apart from zero. Either reads as null below, as does any
        // non-numeric value.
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
        // isNull is true both for a missing key and for JSON null. Any other value, numbers
        // included, is read as its string form.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Downloads an HLS playlist's segments in order into out, which is truncated first because a
     * retry calls this again with the same file. A master playlist is followed to its variant with
     * the highest BANDWIDTH (alternative audio renditions are not fetched). The media playlist's
     * #EXT-X-MAP init segments and #EXT-X-BYTERANGE ranges are honoured; encrypted segments
     * (#EXT-X-KEY other than METHOD=NONE) are refused. open turns a URL into an unconnected
     * connection on the eligible network, check throws on pause or cancel and runs before every
     * read, and progress receives (bytes written, completed segments, total segments) about every
     * 350 ms; init segments are bytes but not units. A non-2xx answer throws CodedIoException with
     * the HTTP code; its detail stays null because no formatId is known here.
     */
    public static void downloadHls(String playlistUrl, File out, Map headers, String cookie, Function0 check,
            Function3 progress, Function1 open) throws IOException, InterruptedException {
        // lines.get(0) is the playlist's final URL. Every relative URI below is resolved against
        // it.
        List<String> lines = readPlaylist(playlistUrl, headers, cookie, open);
        String variant = null;
        long bestBandwidth = -1L;
        // Starts at 1 to skip the URL entry. Stops one early because each #EXT-X-STREAM-INF
        // describes the URI on the following line.
        for (int index = 1; index + 1 < lines.size(); index++) {
            String next = lines.get(index + 1);
            if (lines.get(index).startsWith("#EXT-X-STREAM-INF:") && !next.isEmpty() && !next.startsWith("#")) {
                String bandwidth = attribute(lines.get(index), "BANDWIDTH");
                // A missing or non-numeric BANDWIDTH counts as 0. That still beats -1, so any tag
                // followed by a URI line yields a variant.
                long value = bandwidth != null && bandwidth.matches("\\d+") ? Long.parseLong(bandwidth) : 0L;
                // Strict greater-than keeps the first listed variant on a tie.
                if (value > bestBandwidth) {
                    bestBandwidth = value;
                    variant = new URL(new URL(lines.get(0)), next).toString();
                }
            }
        }
        // A media playlist has no STREAM-INF lines and is used as read.
        if (variant != null) {
            lines = readPlaylist(variant, headers, cookie, open);
        }
        // Each part is {url, long[] {first, last} or null, Boolean media segment}.
        ArrayList<Object[]> parts = new ArrayList<>();
        // A #EXT-X-BYTERANGE applies only to the next URI line and is cleared once used.
        String pendingRange = null;
        // One past the last media range. Example: "1000@0" then "500" give {0, 999} then {1000,
        // 1499}.
        long nextStart = 0L;
        int total = 0;
        for (String line : lines.subList(1, lines.size())) {
            if (line.startsWith("#EXT-X-MAP:")) {
                String range = attribute(line, "BYTERANGE");
                // An init range without an offset starts at 0 and does not move nextStart.
                parts.add(new Object[] {new URL(new URL(lines.get(0)), attribute(line, "URI")).toString(),
                        range == null ? null : byteRange(range, 0L), Boolean.FALSE});
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                pendingRange = line.substring("#EXT-X-BYTERANGE:".length());
            } else if (line.startsWith("#EXT-X-KEY:") && !"NONE".equals(attribute(line, "METHOD"))) {
                // Any METHOD other than NONE, including a missing one, stops here, before out is
                // opened.
                throw new IOException("\u6682\u4e0d\u652f\u6301\u52a0\u5bc6\u7684 HLS \u5206\u6bb5\u3002");
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // A range without an offset follows the previous range of the playlist.
                long[] range = pendingRange == null ? null : byteRange(pendingRange, nextStart);
                if (range != null) {
                    nextStart = range[1] + 1L;
                }
                pendingRange = null;
                parts.add(new Object[] {new URL(new URL(lines.get(0)), line).toString(), range, Boolean.TRUE});
                // Only media segments count toward total. Init segments add bytes but not units.
                total++;
            }
        }
        // Checked before out is opened, so a playlist without segments leaves the file untouched.
        if (total == 0) {
            throw new IOException("HLS \u64ad\u653e\u5217\u8868\u6ca1\u6709\u5206\u6bb5\u3002");
        }
        long written = 0L;
        int completed = 0;
        // The first report gives the segment count before any byte arrives.
        progress.invoke(0L, 0, total);
        long lastReport = System.currentTimeMillis();
        byte[] buffer = new byte[65536];
        // false truncates, so a retry with the same file starts empty instead of appending.
        try (FileOutputStream output = new FileOutputStream(out, false)) {
            for (Object[] part : parts) {
                long[] range = (long[]) part[1];
                // connect throws on a non-2xx answer. Bytes of earlier parts stay in out.
                HttpURLConnection connection = connect((String) part[0], headers, cookie, range, open);
                try (InputStream input = connection.getInputStream()) {
                    // A server that ignores Range sends the whole resource: skip up to the range.
                    long skip = range != null && connection.getResponseCode() == 200 ? range[0] : 0L;
                    // Inclusive bounds: {1000, 1499} gives 500. Unranged parts read until end of
                    // stream.
                    long left = range != null ? range[1] - range[0] + 1L : Long.MAX_VALUE;
                    while (left > 0L) {
                        // Runs before every read, so a pause or cancel takes effect within one
                        // buffer.
                        check.invoke();
                        // Never reads past the remaining skip or range. The value fits in int
                        // because it never exceeds 65536.
                        int read = input.read(buffer, 0, (int) Math.min(buffer.length, skip > 0L ? skip : left));
                        if (read < 0) {
                            break;
                        }
                        if (skip > 0L) {
                            skip -= read;
                            continue;
                        }
                        output.write(buffer, 0, read);
                        written += read;
                        left -= read;
                        long now = System.currentTimeMillis();
                        // Reports are throttled to one per 350 ms. The final report after the loop
                        // is not.
                        if (now - lastReport >= 350L) {
                            progress.invoke(written, completed, total);
                            lastReport = now;
                        }
                    }
                    // A ranged part that ends short is an error. An unranged part simply ends at
                    // end of stream.
                    if (range != null && left > 0L) {
                        throw new IOException("HLS \u5206\u6bb5\u4e0d\u5b8c\u6574\u3002");
                    }
                } finally {
                    // Runs even when check or a read throws.
                    connection.disconnect();
                }
                // Counted only after every byte of the part is written.
                if ((Boolean) part[2]) {
                    completed++;
                }
            }
        }
        // Always sent with the exact totals, whatever the throttle.
        progress.invoke(written, completed, total);
    }

    /** The playlist's final URL (after redirects) followed by its trimmed lines; it must start #EXTM3U. */
    private static List<String> readPlaylist(String url, Map headers, String cookie, Function1 open)
            throws IOException {
        HttpURLConnection connection = connect(url, headers, cookie, null, open);
        ArrayList<String> lines = new ArrayList<>();
        // Taken after connect has the response, so it is the URL reached after any redirect.
        lines.add(connection.getURL().toString());
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The byte-order mark is removed and lines trimmed, so #EXTM3U and tag prefixes
                // match at the start.
                lines.add(line.replace("\uFEFF", "").trim());
            }
        } finally {
            connection.disconnect();
        }
        // An empty body or a first line without #EXTM3U is rejected.
        if (lines.size() < 2 || !lines.get(1).startsWith("#EXTM3U")) {
            throw new IOException("HLS \u64ad\u653e\u5217\u8868\u65e0\u6548\u3002");
        }
        return lines;
    }

    /**
     * GET with the source's headers (except Cookie and Accept-Encoding: bytes must arrive raw),
     * the cookie, an optional Range, and 20 s / 30 s timeouts. A non-2xx answer throws.
     */
    private static HttpURLConnection connect(String url, Map headers, String cookie, long[] range, Function1 open)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) open.invoke(url);
        // Followed redirects change getURL, which readPlaylist uses as the base for relative URIs.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("GET");
        // The caller's headers cannot override this, so Range offsets and lengths count raw bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (headers != null) {
            for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // Cookie comes only from the cookie argument. Blank header names are dropped.
                if (!key.equalsIgnoreCase("Cookie") && !key.equalsIgnoreCase("Accept-Encoding") && !key.isBlank()) {
                    connection.setRequestProperty(key, String.valueOf(entry.getValue()));
                }
            }
        }
        if (cookie != null && !cookie.isBlank()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (range != null) {
            // HTTP ranges are inclusive: {0, 999} asks for the first 1000 bytes.
            connection.setRequestProperty("Range", "bytes=" + range[0] + "-" + range[1]);
        }
        // Sends the request. A network failure throws IOException here.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            // The caller never receives this connection, so it is closed before throwing.
            connection.disconnect();
            throw new CodedIoException(null, code);
        }
        return connection;
    }

    /** "length[@offset]" as {first, last}; without an offset the range starts at defaultStart. */
    private static long[] byteRange(String spec, long defaultStart) {
        int at = spec.indexOf('@');
        // A malformed number throws NumberFormatException, not IOException.
        long length = Long.parseLong(at < 0 ? spec.trim() : spec.substring(0, at).trim());
        long start = at < 0 ? defaultStart : Long.parseLong(spec.substring(at + 1).trim());
        // "500@1000" gives {1000, 1499}. "500" with defaultStart 1500 gives {1500, 1999}.
        return new long[] {start, start + length - 1L};
    }

    /** The value of an attribute in an HLS tag line, unquoted, or null. */
    private static String attribute(String line, String name) {
        // The leading : or , stops BANDWIDTH matching inside AVERAGE-BANDWIDTH. A quoted value may
        // hold commas; an unquoted one ends at the next comma.
        Matcher matcher = Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)").matcher(line);
        // The first occurrence wins. All quotes are removed and the value trimmed.
        return matcher.find() ? matcher.group(1).replace("\"", "").trim() : null;
    }
}
