package app.readonly;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * A read-only list read by index: size() is count(), iteration walks the indexes, a sub-list is a
 * read-only view on it, and every mutator is refused.
 */
public abstract class IndexedSource extends AbstractList implements KMappedMarker {
    public IndexedSource() {
    }

    public IndexedSource(int i) {
    }

    public abstract int count();

    @Override
    public final int size() {
        // Subclasses supply count and get. Everything else builds on them.
        return count();
    }

    @Override
    public Iterator iterator() {
        // Each call starts a new iterator at index 0.
        return new ReadOnlyIterator(0, this);
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        // A view on this list. Its mutators are refused too.
        return new ReadOnlySubList(this, fromIndex, toIndex);
    }
}
