// Stand-in for the renamed kotlin.collections array helpers.
package util;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A fixed-size list view of the array. */
    public static <T> List<T> asList(T[] elements) {
        return ArraysKt.asList(elements);
    }
}
