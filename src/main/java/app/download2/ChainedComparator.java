/*
 * Compares download sources with a wrapped comparator first and only on a tie moves the source
 * whose container matches the preferred source's container ahead of one that does not. Both
 * arguments are cast to DownloadSource. The kind field picks one of two variants of the tie-break.
 * The default variant reads preferred.container before anything else, so it needs a non-null
 * preferred source.
 */
package app.download2;

import java.util.Comparator;

import app.text.StringOps;
import kotlin.comparisons.ComparisonsKt;

// Breaks ties of the wrapped comparator by preferring the preferred source's container.
public final class ChainedComparator implements Comparator {
    /**
     * Zero selects the variant that checks preferred for null; any other value selects the one
     * that dereferences preferred immediately.
     */
    public final int kind;

    public final Comparator comparator;

    public final DownloadSource preferred;

    public ChainedComparator(Comparator comparator, DownloadSource downloadSource, int i) {
        this.kind = i;
        this.comparator = comparator;
        this.preferred = downloadSource;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                Integer num = 0;
                int compare = this.comparator.compare(obj, obj2);
                // Each side gets a flag of 1 when StringOps.equalsIgnoreCase accepts its container
                // against the preferred one, else 0. The flags are compared as (second, first), so
                // if only the first argument matches, compareValues(0, 1) = -1 and it sorts ahead.
                if (compare == 0) {
                    String str = ((DownloadSource) obj2).container;
                    DownloadSource downloadSource = this.preferred;
                    Integer num3 = 1;
                    // With no preferred source, null is passed as the preferred container to the
                    // match check.
                    Integer num2 = StringOps.equalsIgnoreCase(str, downloadSource == null ? null : downloadSource.container) ? num3 : num;
                    if (StringOps.equalsIgnoreCase(((DownloadSource) obj).container, downloadSource == null ? null : downloadSource.container)) {
                        num = num3;
                    }
                    compare = ComparisonsKt.compareValues(num2, num);
                }
                return compare;
            }
            default: {
                String str = this.preferred.container;
                Integer num4 = 0;
                Integer num5 = 0;
                int compare = this.comparator.compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                return ComparisonsKt.compareValues(StringOps.equalsIgnoreCase(((DownloadSource) obj2).container, str) ? (Integer) 1 : num4, StringOps.equalsIgnoreCase(((DownloadSource) obj).container, str) ? (Integer) 1 : num5);
            }
        }
    }
}
