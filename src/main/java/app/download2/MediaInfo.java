/*
 * Value pairing a duration with a list of MIME types, equal only when both match.
 */
package app.download2;

import java.util.List;

public final class MediaInfo {

    public final List mimes;

    public final long durationUs;

    public MediaInfo(long durationUs, List mimes) {
        this.mimes = mimes;
        this.durationUs = durationUs;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof MediaInfo) {
                MediaInfo that = (MediaInfo) other;
                if (this.mimes.equals(that.mimes) && this.durationUs == that.durationUs) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The mimes hash times 31 plus the duration hash; a null mimes list makes equals and
        // hashCode throw NullPointerException.
        return Long.hashCode(this.durationUs) + (this.mimes.hashCode() * 31);
    }

    public final String toString() {
        return "MediaInfo(mimes=" + this.mimes + ", durationUs=" + this.durationUs + ")";
    }
}
