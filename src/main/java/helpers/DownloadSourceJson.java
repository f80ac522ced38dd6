package helpers;

import app.download2.DownloadSource;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Reads a download source from JSON: the keys DownloadSource.toJson writes, which are also the
 * keys of the formats the page parser returns.
 */
public final class DownloadSourceJson {
    private DownloadSourceJson() {
    }

    /**
     * The inverse of DownloadSource.toJson. formatId, streamType, protocol and resourceUrl become ""
     * when absent or JSON null; the other strings and the numbers become null when absent, JSON null or the
     * text "null"; headers become an empty map when absent.
     */
    public static DownloadSource fromJson(JSONObject json) {
        // LinkedHashMap keeps the order in which keys() yields them.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        JSONObject headerObject = json.optJSONObject("headers");
        if (headerObject != null) {
            Iterator<String> keys = headerObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are turned into text: JSON null becomes "null" and numbers become their
                // text form.
                headers.put(key, String.valueOf(headerObject.opt(key)));
            }
        }
        // The argument order must match the DownloadSource constructor exactly; many neighbouring
        // parameters share a type, so a swap still compiles.
        return new DownloadSource(text(json, "formatId"), text(json, "streamType"), text(json, "protocol"),
                optText(json, "container"), optInt(json, "width"), optInt(json, "height"),
                optText(json, "videoCodec"), optText(json, "audioCodec"), optDouble(json, "bitrateKbps"),
                optDouble(json, "audioBitrateKbps"), text(json, "resourceUrl"), headers, optText(json, "cookies"),
                optLong(json, "estimatedBytes"), optLong(json, "httpChunkSizeBytes"), optText(json, "entityTag"),
                optText(json, "lastModified"));
    }

    private static String text(JSONObject json, String key) {
        Object value = json.opt(key);
        // Required strings: absent or JSON null becomes "", never null.
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    private static String optText(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = value.toString();
        // A literal "null" text is treated like a missing value.
        return text.equals("null") ? null : text;
    }

    private static Integer optInt(JSONObject json, String key) {
        Object value = json.opt(key);
        // Only JSON numbers count, so the string "720" gives null; fractions are truncated, so
        // 720.9 becomes 720.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    private static Long optLong(JSONObject json, String key) {
        Object value = json.opt(key);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    private static Double optDouble(JSONObject json, String key) {
        Object value = json.opt(key);
        // Integer values are widened, so 128 becomes 128.0.
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null;
    }
}
