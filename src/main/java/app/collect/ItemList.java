package app.collect;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list of queue items.
 */
public class ItemList extends ArrayList<Object> {
    public ItemList() {
    }

    /**
     * Copies the given elements into this list when it is built.
     */
    public ItemList(Collection<?> items) {
        super(items);
    }
}
