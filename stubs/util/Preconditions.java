// Stands in for Kotlin's sub-list range check (AbstractList.checkRangeIndexes, internal to kotlin-stdlib) as
// checkFromToIndex, used by app.readonly.ReadOnlySubList.
package util;

public final class Preconditions {
    private Preconditions() {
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
