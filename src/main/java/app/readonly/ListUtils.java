package app.readonly;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Iterable functions from kotlin.collections.
 */
public final class ListUtils {
    private ListUtils() {
    }

    /** The collection's size, or 10 when the iterable is not a collection. */
    public static int sizeOrDefault(Iterable items) {
        // Meant as an initial capacity. 10 is only the fallback for non-collections.
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }

    public static List sortedWith(Iterable items, Comparator comparator) {
        // Stable sort into a new list. items is not changed.
        return CollectionsKt.sortedWith(items, comparator);
    }
}
