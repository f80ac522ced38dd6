// Stands in for kotlin.comparisons.compareValues under the renamed name util.Preconditions.compare
// (the comparators of app.download2 call it); hands on to kotlin-stdlib. Also Kotlin's sub-list range check
// (AbstractList.checkRangeIndexes) as checkFromToIndex, used by app.readonly.ReadOnlySubList.
package util;

import kotlin.comparisons.ComparisonsKt;

public final class Preconditions {
    private Preconditions() {
    }

    /** Compares two nullable values; null is less than any value. */
    public static int compare(Comparable first, Comparable second) {
        return ComparisonsKt.compareValues(first, second);
    }

    /** Kotlin's range check for a sub-list: IOOBE outside 0..size, IllegalArgumentException when from > to. */
    public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }
}
