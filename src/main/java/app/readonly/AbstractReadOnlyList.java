/*
 * Base list that routes size() to count() and index-based remove(int) to removeAt(int). Subclasses
 * must supply both, along with get from AbstractList.
 */
package app.readonly;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class AbstractReadOnlyList extends AbstractList implements List, KMappedMarker {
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
