/*
 * Holds one download task's record: identity fields fixed at construction (task id, title, page
 * URL, thumbnail URL, creation time) and progress state changed through setters or the public
 * fields. toJson turns the whole record, sources included, into a JSONObject with the status
 * written as state.value; toTaskInfo builds a smaller map that drops webpageUrl, sources and
 * seekRepairVersion and adds the derived mediaKind. Both serializers hold the instance lock while
 * reading. equals and hashCode cover all nineteen fields, mutable ones included.
 */
package app.download2;

import app.download.HashUtils;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class NativeDownloadTask {

    /**
     * Must be non-null, as equals and hashCode call methods on it directly; the same holds for
     * title, webpageUrl, sources and state.
     */
    public final String taskId;

    public final String title;

    public final String webpageUrl;

    /**
     * May be null; equals compares it through Intrinsics.areEqual and hashCode counts null as 0,
     * as for every other nullable field.
     */
    public final String thumbnailUrl;

    /**
     * Not final, so the whole list can be replaced; mediaKind and toJson cast each element to
     * DownloadSource and throw ClassCastException on anything else.
     */
    public List sources;

    public final long createdAtEpochMs;

    public long updatedAtEpochMs;

    /**
     * Serialized through its value field, not the constant's name.
     */
    public TaskStatus state;

    public long downloadedBytes;

    /**
     * Null when the size is unknown; toJson then leaves the key out, because Android's
     * JSONObject.put removes a key given null, while toTaskInfo keeps the key with a null value.
     */
    public Long totalBytes;

    /**
     * completedUnits and totalUnits are nullable counts; clearTotalUnits resets totalUnits to
     * null, and the class has no setter that assigns it a number.
     */
    public Integer completedUnits;

    public Integer totalUnits;

    public String destinationUri;

    public String localThumbnailUri;

    public String mimeType;

    public String codecSummary;

    public String errorMessage;

    /**
     * Written by toJson but absent from toTaskInfo.
     */
    public int seekRepairVersion;

    public String pauseReason;

    /**
     * Stores every argument as given, with no copying or null checks; sources must be an
     * AbstractList here although the field accepts any List.
     */
    public NativeDownloadTask(String taskId, String title, String webpageUrl, String thumbnailUrl, AbstractList sources, long createdAtEpochMs, long updatedAtEpochMs, TaskStatus state, long downloadedBytes, Long totalBytes, Integer completedUnits, Integer totalUnits, String destinationUri, String localThumbnailUri, String mimeType, String codecSummary, String errorMessage, int seekRepairVersion, String pauseReason) {
        this.taskId = taskId;
        this.title = title;
        this.webpageUrl = webpageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.sources = sources;
        this.createdAtEpochMs = createdAtEpochMs;
        this.updatedAtEpochMs = updatedAtEpochMs;
        this.state = state;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.completedUnits = completedUnits;
        this.totalUnits = totalUnits;
        this.destinationUri = destinationUri;
        this.localThumbnailUri = localThumbnailUri;
        this.mimeType = mimeType;
        this.codecSummary = codecSummary;
        this.errorMessage = errorMessage;
        this.seekRepairVersion = seekRepairVersion;
        this.pauseReason = pauseReason;
    }

    // "audio" when every source is audio-only, otherwise "video" (also for no sources).
    public final String mediaKind() {
        if (!this.sources.isEmpty()) {
            List sources = this.sources;
            if (sources == null || !sources.isEmpty()) {
                // Stops at the first source whose streamType is not audioOnly. Example:
                // [audioOnly, audioOnly] runs out the iterator and returns audio; [audioOnly, any
                // other type] stops at the second element and returns video.
                Iterator it = sources.iterator();
                do {
                    if (!it.hasNext()) {
                        return "audio";
                    }
                } while (((DownloadSource) it.next()).streamType.equals("audioOnly"));
                return "video";
            }
            return "audio";
        }
        return "video";
    }

    public final TaskStatus getState() {
        return this.state;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getWebpageUrl() {
        return this.webpageUrl;
    }

    public final void setCodecSummary(String codecSummary) {
        this.codecSummary = codecSummary;
    }

    /**
     * state is compared by identity, which is enough for enum constants; nullable fields go
     * through Intrinsics.areEqual, so two nulls match.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof NativeDownloadTask)) {
                return false;
            }
            NativeDownloadTask nativeDownloadTask = (NativeDownloadTask) obj;
            if (!this.taskId.equals(nativeDownloadTask.taskId) || !this.title.equals(nativeDownloadTask.title) || !this.webpageUrl.equals(nativeDownloadTask.webpageUrl) || !Intrinsics.areEqual(this.thumbnailUrl, nativeDownloadTask.thumbnailUrl) || !Intrinsics.areEqual(this.sources, nativeDownloadTask.sources) || this.createdAtEpochMs != nativeDownloadTask.createdAtEpochMs || this.updatedAtEpochMs != nativeDownloadTask.updatedAtEpochMs || this.state != nativeDownloadTask.state || this.downloadedBytes != nativeDownloadTask.downloadedBytes || !Intrinsics.areEqual(this.totalBytes, nativeDownloadTask.totalBytes) || !Intrinsics.areEqual(this.completedUnits, nativeDownloadTask.completedUnits) || !Intrinsics.areEqual(this.totalUnits, nativeDownloadTask.totalUnits) || !Intrinsics.areEqual(this.destinationUri, nativeDownloadTask.destinationUri) || !Intrinsics.areEqual(this.localThumbnailUri, nativeDownloadTask.localThumbnailUri) || !Intrinsics.areEqual(this.mimeType, nativeDownloadTask.mimeType) || !Intrinsics.areEqual(this.codecSummary, nativeDownloadTask.codecSummary) || !Intrinsics.areEqual(this.errorMessage, nativeDownloadTask.errorMessage) || this.seekRepairVersion != nativeDownloadTask.seekRepairVersion || !Intrinsics.areEqual(this.pauseReason, nativeDownloadTask.pauseReason)) {
                return false;
            }
        }
        return true;
    }

    public final void setCompletedUnits(Integer completedUnits) {
        this.completedUnits = completedUnits;
    }

    public final void setDestinationUri(String destinationUri) {
        this.destinationUri = destinationUri;
    }

    public final void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    /**
     * taskId, title and webpageUrl are folded first through HashUtils.combine with 31; each later
     * field is then added after the running value is multiplied by 31, null fields counting as 0.
     * Any setter call changes the result.
     */
    public final int hashCode() {
        int iCombine = HashUtils.combine(HashUtils.combine(this.taskId.hashCode() * 31, this.title, 31), this.webpageUrl, 31);
        String str = this.thumbnailUrl;
        return (this.pauseReason == null ? 0 : this.pauseReason.hashCode()) + ((Integer.hashCode(this.seekRepairVersion) + (((this.errorMessage == null ? 0 : this.errorMessage.hashCode()) + (((this.codecSummary == null ? 0 : this.codecSummary.hashCode()) + (((this.mimeType == null ? 0 : this.mimeType.hashCode()) + (((this.localThumbnailUri == null ? 0 : this.localThumbnailUri.hashCode()) + (((this.destinationUri == null ? 0 : this.destinationUri.hashCode()) + (((this.totalUnits == null ? 0 : this.totalUnits.hashCode()) + (((this.completedUnits == null ? 0 : this.completedUnits.hashCode()) + (((this.totalBytes == null ? 0 : this.totalBytes.hashCode()) + ((Long.hashCode(this.downloadedBytes) + ((this.state.hashCode() + ((Long.hashCode(this.updatedAtEpochMs) + ((Long.hashCode(this.createdAtEpochMs) + ((this.sources.hashCode() + ((iCombine + (str == null ? 0 : str.hashCode())) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final void setLocalThumbnailUri(String localThumbnailUri) {
        this.localThumbnailUri = localThumbnailUri;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final void setState(TaskStatus state) {
        this.state = state;
    }

    public final void setTotalBytes(Long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Only resets to null; a count has to be given through the constructor or the public field.
     */
    public final void clearTotalUnits() {
        this.totalUnits = null;
    }

    public final void setUpdatedAtEpochMs(long updatedAtEpochMs) {
        this.updatedAtEpochMs = updatedAtEpochMs;
    }

    /**
     * Each DownloadSource serializes itself through its own toJson while this lock is held, so
     * other synchronized calls on this object wait; null fields are left out of the result.
     */
    public final synchronized JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("taskId", this.taskId);
        jSONObject.put("title", this.title);
        jSONObject.put("webpageUrl", this.webpageUrl);
        jSONObject.put("thumbnailUrl", this.thumbnailUrl);
        JSONArray jSONArray = new JSONArray();
        Iterator it = this.sources.iterator();
        while (it.hasNext()) {
            jSONArray.put(((DownloadSource) it.next()).toJson());
        }
        jSONObject.put("sources", jSONArray);
        jSONObject.put("createdAtEpochMs", this.createdAtEpochMs);
        jSONObject.put("updatedAtEpochMs", this.updatedAtEpochMs);
        jSONObject.put("state", this.state.value);
        jSONObject.put("downloadedBytes", this.downloadedBytes);
        jSONObject.put("totalBytes", this.totalBytes);
        jSONObject.put("completedUnits", this.completedUnits);
        jSONObject.put("totalUnits", this.totalUnits);
        jSONObject.put("destinationUri", this.destinationUri);
        jSONObject.put("localThumbnailUri", this.localThumbnailUri);
        jSONObject.put("mimeType", this.mimeType);
        jSONObject.put("codecSummary", this.codecSummary);
        jSONObject.put("errorMessage", this.errorMessage);
        jSONObject.put("seekRepairVersion", this.seekRepairVersion);
        jSONObject.put("pauseReason", this.pauseReason);
        return jSONObject;
    }

    /**
     * mediaKind runs under the same lock, so the kind matches the sources read here; null values
     * stay in the map as null entries.
     */
    public final synchronized Map toTaskInfo() {
        return MapsKt.mapOf(new Pair[]{new Pair("taskId", this.taskId), new Pair("title", this.title), new Pair("thumbnailUrl", this.thumbnailUrl), new Pair("localThumbnailUri", this.localThumbnailUri), new Pair("state", this.state.value), new Pair("downloadedBytes", Long.valueOf(this.downloadedBytes)), new Pair("totalBytes", this.totalBytes), new Pair("completedUnits", this.completedUnits), new Pair("totalUnits", this.totalUnits), new Pair("destinationUri", this.destinationUri), new Pair("mediaKind", mediaKind()), new Pair("mimeType", this.mimeType), new Pair("codecSummary", this.codecSummary), new Pair("errorMessage", this.errorMessage), new Pair("pauseReason", this.pauseReason), new Pair("createdAtEpochMs", Long.valueOf(this.createdAtEpochMs)), new Pair("updatedAtEpochMs", Long.valueOf(this.updatedAtEpochMs))});
    }

    /**
     * Reads the fields without the lock, unlike toJson and toTaskInfo; null fields print as null.
     */
    public final String toString() {
        List list = this.sources;
        long updated = this.updatedAtEpochMs;
        TaskStatus downloadState = this.state;
        long downloaded = this.downloadedBytes;
        Long total = this.totalBytes;
        Integer completed = this.completedUnits;
        Integer units = this.totalUnits;
        String destination = this.destinationUri;
        String localThumbnail = this.localThumbnailUri;
        String mime = this.mimeType;
        String codecs = this.codecSummary;
        String error = this.errorMessage;
        int repairVersion = this.seekRepairVersion;
        String reason = this.pauseReason;
        StringBuilder sb = new StringBuilder("NativeDownloadTask(taskId=");
        sb.append(this.taskId);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", webpageUrl=");
        sb.append(this.webpageUrl);
        sb.append(", thumbnailUrl=");
        sb.append(this.thumbnailUrl);
        sb.append(", sources=");
        sb.append(list);
        sb.append(", createdAtEpochMs=");
        sb.append(this.createdAtEpochMs);
        sb.append(", updatedAtEpochMs=");
        sb.append(updated);
        sb.append(", state=");
        sb.append(downloadState);
        sb.append(", downloadedBytes=");
        sb.append(downloaded);
        sb.append(", totalBytes=");
        sb.append(total);
        sb.append(", completedUnits=");
        sb.append(completed);
        sb.append(", totalUnits=");
        sb.append(units);
        sb.append(", destinationUri=");
        sb.append(destination);
        sb.append(", localThumbnailUri=");
        sb.append(localThumbnail);
        sb.append(", mimeType=");
        sb.append(mime);
        sb.append(", codecSummary=");
        sb.append(codecs);
        sb.append(", errorMessage=");
        sb.append(error);
        sb.append(", seekRepairVersion=");
        sb.append(repairVersion);
        sb.append(", pauseReason=");
        sb.append(reason);
        sb.append(")");
        return sb.toString();
    }
}
