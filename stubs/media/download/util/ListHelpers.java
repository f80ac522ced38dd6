// Stand-in for the renamed kotlin.collections listOf(element): an immutable one-element list.
package media.download.util;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListHelpers {
    private ListHelpers() {
    }

    public static <T> List<T> singletonListOf(T element) {
        return CollectionsKt.listOf(element);
    }
}
