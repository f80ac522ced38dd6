package app.readonly;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The shared empty read-only list (Kotlin's emptyList()).
 */
public final class EmptyCollections {
    /**
     * One shared instance. It equals any other empty list.
     */
    public static final List LIST = CollectionsKt.emptyList();

    private EmptyCollections() {
    }
}
