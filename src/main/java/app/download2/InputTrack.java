/*
 * Pairs a MediaExtractor with one track's MediaFormat and two mutable markers: the output track
 * index, -1 until assigned, and hasSample, true at creation. Equality and hash cover all four
 * fields, so both change once either marker is written.
 */
package app.download2;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public final class InputTrack {

    public final MediaExtractor extractor;

    public final MediaFormat format;

    /**
     * -1 means no output index has been stored yet; the constructor always starts here.
     */
    public int outputTrack;

    public boolean hasSample;

    public InputTrack(MediaExtractor mediaExtractor, MediaFormat mediaFormat) {
        this.extractor = mediaExtractor;
        this.format = mediaFormat;
        this.outputTrack = -1;
        this.hasSample = true;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof InputTrack) {
                InputTrack that = (InputTrack) other;
                if (this.extractor.equals(that.extractor) && this.format.equals(that.format) && this.outputTrack == that.outputTrack && this.hasSample == that.hasSample) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds extractor, format, outputTrack and hasSample in that order, multiplying the
        // running value by 31 before each addition.
        return Boolean.hashCode(this.hasSample) + ((Integer.hashCode(this.outputTrack) + (this.format.hashCode() + (this.extractor.hashCode() * 31)) * 31) * 31);
    }

    public final String toString() {
        int outputTrack = this.outputTrack;
        boolean hasSample = this.hasSample;
        StringBuilder sb = new StringBuilder("InputTrack(extractor=");
        sb.append(this.extractor);
        sb.append(", format=");
        sb.append(this.format);
        sb.append(", outputTrack=");
        sb.append(outputTrack);
        sb.append(", hasSample=");
        sb.append(hasSample);
        sb.append(")");
        return sb.toString();
    }
}
