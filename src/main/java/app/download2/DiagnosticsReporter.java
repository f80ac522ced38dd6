package app.download2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The diagnostics store: the most recent parse and download outcomes, kept in the app's
 * preferences. One instance is shared through FormatSelector.INSTANCE.getInstance(context).
 */
public final class DiagnosticsReporter {
    /**
     * volatile so that a thread reading it sees the instance once it is published.
     */
    public static volatile DiagnosticsReporter instance;

    /** Only the most recent records are kept. */
    public static final int MAX_RECORDS = 100;

    public final SharedPreferences prefs;

    public DiagnosticsReporter(Context context) {
        // The instance outlives the activity that creates it, so it keeps the application context.
        Context application = context.getApplicationContext();
        // getApplicationContext may return null, so the given context is used then.
        this.prefs = (application != null ? application : context)
                .getSharedPreferences("video_harbor_diagnostics", Context.MODE_PRIVATE);
    }

    /**
     * Adds one outcome. key is the page URL, stage "parse", "download", "merge" or "export", error
     * null on success, "cancelled" or the failure text.
     */
    public synchronized void record(String key, String stage, String error, long durationMs) {
        JSONArray records = load();
        JSONArray kept = new JSONArray();
        // Drops the oldest so that, with the new one, at most MAX_RECORDS remain.
        for (int index = Math.max(0, records.length() - (MAX_RECORDS - 1)); index < records.length(); index++) {
            kept.put(records.opt(index));
        }
        try {
            JSONObject entry = new JSONObject();
            // A null key is stored as "", which snapshot reads back as "".
            entry.put("key", key != null ? key : "");
            entry.put("stage", stage);
            // JSONObject.NULL keeps the key present, since put with a null value removes the key.
            entry.put("error", error != null ? error : JSONObject.NULL);
            entry.put("durationMs", durationMs);
            entry.put("timestampMs", System.currentTimeMillis());
            kept.put(entry);
        } catch (JSONException e) {
            // Only strings and longs are put here, so this is not expected. It is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once and writes to disk later. The next load
        // under this lock therefore already sees this list.
        prefs.edit().putString("records", kept.toString()).apply();
    }

    /**
     * The stored records, newest first, each a map of key, stage, error, durationMs and
     * timestampMs, with the record count and the count of records that failed (error set and not
     * "cancelled").
     */
    public synchronized HashMap<String, Object> snapshot() {
        JSONArray records = load();
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        int failures = 0;
        // Walks backward so the newest record comes first.
        for (int index = records.length() - 1; index >= 0; index--) {
            JSONObject entry = records.optJSONObject(index);
            if (entry == null) {
                // Entries that are not JSON objects are skipped and not counted.
                continue;
            }
            HashMap<String, Object> item = new HashMap<>();
            item.put("key", entry.optString("key", ""));
            // isNull is also true for a missing key, which gives null.
            item.put("stage", entry.isNull("stage") ? null : entry.optString("stage"));
            String error = entry.isNull("error") ? null : entry.optString("error");
            item.put("error", error);
            item.put("durationMs", entry.optLong("durationMs", 0L));
            item.put("timestampMs", entry.optLong("timestampMs", 0L));
            list.add(item);
            // A cancelled outcome is not counted as a failure.
            if (error != null && !error.equals("cancelled")) {
                failures++;
            }
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("records", list);
        // Counts the records returned, so entries that were skipped are left out.
        result.put("recordCount", list.size());
        result.put("failureCount", failures);
        return result;
    }

    private JSONArray load() {
        String stored = prefs.getString("records", null);
        if (stored != null) {
            try {
                return new JSONArray(stored);
            } catch (JSONException e) {
                // A damaged value is dropped; the next record writes a fresh list.
            }
        }
        return new JSONArray();
    }
}
