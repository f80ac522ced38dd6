package app.readonly;

import java.util.AbstractList;
import java.util.List;

import markers.ReadOnlyCollection;

/**
 * Size and remove(int) are routed to count() and removeAt(), which subclasses must supply.
 */
public abstract class AbstractReadOnlyList extends AbstractList implements List, ReadOnlyCollection {
    public AbstractReadOnlyList() {
    }

    public AbstractReadOnlyList(int i) {
    }

    @Override
    public final Object remove(int i) {
        return removeAt(i);
    }

    public abstract int count();

    public abstract Object removeAt(int i);

    @Override
    public final int size() {
        return count();
    }
}
