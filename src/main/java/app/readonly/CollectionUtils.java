package app.readonly;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Collection functions from kotlin.collections.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * joinToString with Kotlin's default mask: bit 1 separator, 2 prefix, 4 postfix, 8 limit, 16
     * truncated, 32 transform; a set bit means the default (", ", "", "", -1, "...", none).
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int mask) {
        // Example: mask 1 with separator "-" still joins with ", ". Mask 0 uses every argument
        // given.
        return CollectionsKt.joinToString(items, (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix, (mask & 4) != 0 ? "" : postfix, -1, "...",
                (mask & 32) != 0 ? null : transform);
    }

    public static List plus(Collection first, Iterable second) {
        // A new list: first's elements, then second's.
        return CollectionsKt.plus(first, second);
    }

    public static Object first(List list) {
        // Throws NoSuchElementException on an empty list.
        return CollectionsKt.first(list);
    }

    public static List sortedWith(Iterable items, Comparator comparator) {
        // Stable: equal elements keep their order. items is not changed.
        return CollectionsKt.sortedWith(items, comparator);
    }
}
