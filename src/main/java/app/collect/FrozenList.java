package app.collect;

import java.util.Collection;

/**
 * A copy of an item list taken at one moment; later changes to the source do not reach it.
 */
public final class FrozenList extends ItemList {
    private FrozenList(Collection<?> items) {
        super(items);
    }

    /**
     * Copies the element references. The items themselves stay shared with the source.
     */
    public static FrozenList copyOf(ItemList items) {
        return new FrozenList(items);
    }
}
