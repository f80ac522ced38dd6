/*
 * Describes one downloadable stream: its format, codecs, dimensions and bitrates, the URL with its
 * request headers and cookies, and size and validator metadata. It is a value type whose equals,
 * hashCode and toString cover all seventeen fields. toJson writes the same fields into a
 * JSONObject under their field names.
 */
package app.download2;

import java.util.LinkedHashMap;

import app.download.HashUtils;
import app.lang.Equality;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadSource {
    /**
     * formatId, streamType, protocol, resourceUrl and headers are dereferenced directly in equals
     * and hashCode, so they must not be null; the other reference fields may be null.
     */
    public final String formatId;
    public final String streamType;
    public final String protocol;
    public final String container;
    public final Integer width;
    public final Integer height;
    public final String videoCodec;
    public final String audioCodec;
    public final Double bitrateKbps;
    public final Double audioBitrateKbps;
    public final String resourceUrl;
    public final LinkedHashMap headers;
    public final String cookies;
    /**
     * estimatedBytes, entityTag and lastModified are the only non-final fields. They feed equals
     * and hashCode, so changing one while the object sits in a hash-based collection leaves it
     * filed under its old hash.
     */
    public Long estimatedBytes;
    public final Long httpChunkSizeBytes;
    public String entityTag;
    public String lastModified;

    public DownloadSource(String formatId, String streamType, String protocol, String container, Integer width, Integer height, String videoCodec, String audioCodec, Double bitrateKbps, Double audioBitrateKbps, String resourceUrl, LinkedHashMap headers, String cookies, Long estimatedBytes, Long httpChunkSizeBytes, String entityTag, String lastModified) {
        this.formatId = formatId;
        this.streamType = streamType;
        this.protocol = protocol;
        this.container = container;
        this.width = width;
        this.height = height;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.bitrateKbps = bitrateKbps;
        this.audioBitrateKbps = audioBitrateKbps;
        this.resourceUrl = resourceUrl;
        this.headers = headers;
        this.cookies = cookies;
        this.estimatedBytes = estimatedBytes;
        this.httpChunkSizeBytes = httpChunkSizeBytes;
        this.entityTag = entityTag;
        this.lastModified = lastModified;
    }

    public final String getContainer() {
        return this.container;
    }

    public final JSONObject toJson() throws JSONException {
        // org.json's put removes the key when the value is null, so absent optional fields are
        // missing from the result rather than written as JSON null. A NaN or infinite bitrate
        // makes put throw JSONException. headers is copied into a nested JSONObject.
        return new JSONObject().put("formatId", this.formatId).put("streamType", this.streamType).put("protocol", this.protocol).put("container", this.container).put("width", this.width).put("height", this.height).put("videoCodec", this.videoCodec).put("audioCodec", this.audioCodec).put("bitrateKbps", this.bitrateKbps).put("audioBitrateKbps", this.audioBitrateKbps).put("resourceUrl", this.resourceUrl).put("headers", new JSONObject(this.headers)).put("cookies", this.cookies).put("estimatedBytes", this.estimatedBytes).put("httpChunkSizeBytes", this.httpChunkSizeBytes).put("entityTag", this.entityTag).put("lastModified", this.lastModified);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadSource)) {
            return false;
        }
        DownloadSource downloadSource = (DownloadSource) other;
        // Compares every field. The five required ones use equals directly, and the rest go
        // through Equality.areEqual.
        return this.formatId.equals(downloadSource.formatId) && this.streamType.equals(downloadSource.streamType) && this.protocol.equals(downloadSource.protocol) && Equality.areEqual(this.container, downloadSource.container) && Equality.areEqual(this.width, downloadSource.width) && Equality.areEqual(this.height, downloadSource.height) && Equality.areEqual(this.videoCodec, downloadSource.videoCodec) && Equality.areEqual(this.audioCodec, downloadSource.audioCodec) && Equality.areEqual(this.bitrateKbps, downloadSource.bitrateKbps) && Equality.areEqual(this.audioBitrateKbps, downloadSource.audioBitrateKbps) && this.resourceUrl.equals(downloadSource.resourceUrl) && this.headers.equals(downloadSource.headers) && Equality.areEqual(this.cookies, downloadSource.cookies) && Equality.areEqual(this.estimatedBytes, downloadSource.estimatedBytes) && Equality.areEqual(this.httpChunkSizeBytes, downloadSource.httpChunkSizeBytes) && Equality.areEqual(this.entityTag, downloadSource.entityTag) && Equality.areEqual(this.lastModified, downloadSource.lastModified);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order as hash = (hash + fieldHash) * 31, with null
        // counting as 0; the last field is added without the final multiply. formatId, streamType,
        // protocol and resourceUrl go through HashUtils.combine instead of inline arithmetic.
        int hash = HashUtils.combine(HashUtils.combine(this.formatId.hashCode() * 31, this.streamType, 31), this.protocol, 31);
        String container = this.container;
        int hash1 = (hash + (container == null ? 0 : container.hashCode())) * 31;
        Integer width = this.width;
        int hash2 = (hash1 + (width == null ? 0 : width.hashCode())) * 31;
        Integer height = this.height;
        int hash3 = (hash2 + (height == null ? 0 : height.hashCode())) * 31;
        String videoCodec = this.videoCodec;
        int hash4 = (hash3 + (videoCodec == null ? 0 : videoCodec.hashCode())) * 31;
        String audioCodec = this.audioCodec;
        int hash5 = (hash4 + (audioCodec == null ? 0 : audioCodec.hashCode())) * 31;
        Double bitrate = this.bitrateKbps;
        int hash6 = (hash5 + (bitrate == null ? 0 : bitrate.hashCode())) * 31;
        Double audioBitrate = this.audioBitrateKbps;
        int hash7 = HashUtils.combine((hash6 + (audioBitrate == null ? 0 : audioBitrate.hashCode())) * 31, this.resourceUrl, 31);
        // A map's hash is the sum of its entry hashes, so the insertion order of headers affects
        // neither the hash nor equals.
        int hash8 = (this.headers.hashCode() + hash7) * 31;
        String cookies = this.cookies;
        int hash9 = (hash8 + (cookies == null ? 0 : cookies.hashCode())) * 31;
        Long estimated = this.estimatedBytes;
        int hash10 = (hash9 + (estimated == null ? 0 : estimated.hashCode())) * 31;
        Long chunkSize = this.httpChunkSizeBytes;
        int hash11 = (hash10 + (chunkSize == null ? 0 : chunkSize.hashCode())) * 31;
        String entityTag = this.entityTag;
        int hash12 = (hash11 + (entityTag == null ? 0 : entityTag.hashCode())) * 31;
        String lastModified = this.lastModified;
        return hash12 + (lastModified != null ? lastModified.hashCode() : 0);
    }

    @Override
    public final String toString() {
        Long estimated = this.estimatedBytes;
        String entityTag = this.entityTag;
        String lastModified = this.lastModified;
        // Lists every field in declaration order; null fields print as null.
        return "DownloadSource(formatId=" + this.formatId + ", streamType=" + this.streamType + ", protocol=" + this.protocol + ", container=" + this.container
                + ", width=" + this.width + ", height=" + this.height + ", videoCodec=" + this.videoCodec + ", audioCodec=" + this.audioCodec + ", bitrateKbps=" + this.bitrateKbps
                + ", audioBitrateKbps=" + this.audioBitrateKbps + ", resourceUrl=" + this.resourceUrl + ", headers=" + this.headers + ", cookies=" + this.cookies
                + ", estimatedBytes=" + estimated + ", httpChunkSizeBytes=" + this.httpChunkSizeBytes + ", entityTag=" + entityTag + ", lastModified=" + lastModified
                + ")";
    }
}
