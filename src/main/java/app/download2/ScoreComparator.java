/*
 * Tie-breaking comparator for download sources: it defers to a wrapped comparator and, only on a
 * tie, ranks by a score chosen by mode. The higher score comes first, because the second
 * argument's score is compared against the first's. Since the wrapped comparator can itself be a
 * ScoreComparator, a nested chain applies its tie-breaks from the innermost outward.
 */
package app.download2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Breaks ties of the wrapped comparator by bitrate, AVC codec or size, higher first.
public final class ScoreComparator implements Comparator {
    /**
     * 0 ranks by audio bitrate, 1 by AVC codec, 2 by smaller dimension, and any other value by
     * overall bitrate.
     */
    public final int mode;

    public final Comparator comparator;

    /**
     * Always builds mode 2, the size tie-break, over the given ChainedComparator.
     */
    public ScoreComparator(ChainedComparator comparator, FormatSelector formatSelector) {
        this.mode = 2;
        this.comparator = comparator;
    }

    public ScoreComparator(Comparator comparator, int i) {
        this.mode = i;
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                int compare = this.comparator.compare(obj, obj2);
                if (compare == 0) {
                    DownloadSource downloadSource = (DownloadSource) obj2;
                    Double d = 0D;
                    // Audio bitrate falls back to overall bitrate and then to 0. Example: a with
                    // only bitrateKbps 128 and b with audioBitrateKbps 96 gives
                    // compareValues(96.0, 128.0) < 0, so a sorts first.
                    Double d2 = downloadSource.audioBitrateKbps;
                    if (d2 == null) {
                        d2 = downloadSource.bitrateKbps;
                        if (d2 == null) {
                            d2 = d;
                        }
                    }
                    DownloadSource downloadSource2 = (DownloadSource) obj;
                    Double d3 = downloadSource2.audioBitrateKbps;
                    if (d3 == null) {
                        d3 = downloadSource2.bitrateKbps;
                        if (d3 != null) {
                            d = d3;
                        }
                    } else {
                        d = d3;
                    }
                    compare = ComparisonsKt.compareValues(d2, d);
                }
                return compare;
            }
            case 1: {
                int compare = this.comparator.compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                Integer num = 1;
                DownloadSource downloadSource = (DownloadSource) obj2;
                // Each side scores 1 when FormatSelector.isAvcCodec accepts its videoCodec and 0
                // otherwise, so an AVC source sorts ahead of one that is not.
                if (!FormatSelector.isAvcCodec(downloadSource.videoCodec)) {
                    num = 0;
                }
                DownloadSource downloadSource2 = (DownloadSource) obj;
                return ComparisonsKt.compareValues(num, Integer.valueOf(FormatSelector.isAvcCodec(downloadSource2.videoCodec) ? 1 : 0));
            }
            case 2: {
                int compare = this.comparator.compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                // A higher FormatSelector.minDimension sorts first, for example 1080 ahead of 720.
                return ComparisonsKt.compareValues(Integer.valueOf(FormatSelector.minDimension((DownloadSource) obj2)), Integer.valueOf(FormatSelector.minDimension((DownloadSource) obj)));
            }
            default: {
                int compare = this.comparator.compare(obj, obj2);
                if (compare == 0) {
                    DownloadSource downloadSource = (DownloadSource) obj2;
                    Double d = 0D;
                    // A missing bitrateKbps counts as 0, so a source without a bitrate sorts after
                    // any source with a positive one.
                    Double d2 = downloadSource.bitrateKbps;
                    if (d2 == null) {
                        d2 = d;
                    }
                    DownloadSource downloadSource2 = (DownloadSource) obj;
                    Double d3 = downloadSource2.bitrateKbps;
                    if (d3 != null) {
                        d = d3;
                    }
                    compare = ComparisonsKt.compareValues(d2, d);
                }
                return compare;
            }
        }
    }
}
