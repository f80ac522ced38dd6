package app.readonly;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * List builders from kotlin.collections used for pigeon replies.
 */
public final class PigeonListUtils {
    private PigeonListUtils() {
    }

    public static <T> List<T> listOf(T first, T second, T third) {
        // Read-only, in argument order.
        return CollectionsKt.listOf(first, second, third);
    }

    /** A fixed-size list view of the array. */
    public static <T> List<T> toList(T[] elements) {
        // Backed by the array: writes go through and the size is fixed.
        return ArraysKt.asList(elements);
    }
}
