package app.readonly;

import java.util.Collection;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/**
 * List builders from kotlin.collections.
 */
public final class ListFactory {
    private ListFactory() {
    }

    /** A fixed-size list view of the array. */
    public static <T> List<T> listOf(T[] elements) {
        // Writes through: set changes the array. The size cannot change.
        return ArraysKt.asList(elements);
    }

    /** 0..size-1 of the collection. */
    public static IntRange indices(Collection collection) {
        // An empty collection gives the empty range 0..-1.
        return CollectionsKt.getIndices(collection);
    }
}
