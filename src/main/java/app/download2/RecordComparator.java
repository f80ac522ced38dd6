/*
 * Orders download tasks by createdAtEpochMs. Kind 0 puts the newest first by comparing the second
 * task against the first. Kind 1 and every other kind sort oldest first.
 */
package app.download2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class RecordComparator implements Comparator {
    public final int kind;

    public RecordComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Newest first
                return ComparisonsKt.compareValues(((NativeDownloadTask) obj2).createdAtEpochMs, ((NativeDownloadTask) obj).createdAtEpochMs);
            case 1:
                return ComparisonsKt.compareValues(((NativeDownloadTask) obj).createdAtEpochMs, ((NativeDownloadTask) obj2).createdAtEpochMs);
            default:
                return ComparisonsKt.compareValues(((NativeDownloadTask) obj).createdAtEpochMs, ((NativeDownloadTask) obj2).createdAtEpochMs);
        }
    }
}
