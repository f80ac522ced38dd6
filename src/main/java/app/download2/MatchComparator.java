/*
 * Orders download sources so that the one whose formatId equals the preferred source's formatId
 * comes first; all other pairs compare equal. Kind 0 treats a null preferred source as matching
 * nothing, so every pair ties. Any other kind reads preferred.formatId directly.
 */
package app.download2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders sources whose format id equals the preferred one first.
public final class MatchComparator implements Comparator {
    public final int kind;

    public final DownloadSource preferred;

    public MatchComparator(DownloadSource downloadSource, int i) {
        this.kind = i;
        this.preferred = downloadSource;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Integer num = 0;
                Integer num2 = 1;
                DownloadSource downloadSource = (DownloadSource) obj2;
                DownloadSource preferred = this.preferred;
                // Flags are 1 for a match and 0 otherwise, compared as (second, first): if only
                // the first argument matches, compareValues(0, 1) is negative and it sorts first.
                // Each argument's formatId must be non-null, since equals is called on it.
                Integer num3 = preferred != null && downloadSource.formatId.equals(preferred.formatId) ? num2 : num;
                DownloadSource downloadSource2 = (DownloadSource) obj;
                return ComparisonsKt.compareValues(num3, preferred != null && downloadSource2.formatId.equals(preferred.formatId) ? num2 : num);
            default:
                return ComparisonsKt.compareValues(Integer.valueOf(((DownloadSource) obj2).formatId.equals(this.preferred.formatId) ? 1 : 0), Integer.valueOf(((DownloadSource) obj).formatId.equals(this.preferred.formatId) ? 1 : 0));
        }
    }
}
