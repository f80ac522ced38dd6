/*
 * Forward-only iterator over a read-only sequence; its index starts at 0 and advances by one per
 * next call. The kind chosen at construction fixes how source is cast, and remove is always
 * refused.
 */
package app.readonly;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

// Iterates either an IndexedSource (kind 0) or a plain array.
public class ReadOnlyIterator implements Iterator, KMappedMarker {
    public final int kind;
    public int index;

    public final Object source;

    public ReadOnlyIterator(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                // count() is read on every call, so the bound follows the source's current size.
                return this.index < ((IndexedSource) this.source).count();
            default:
                return this.index < ((Object[]) this.source).length;
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                IndexedSource indexedSource = (IndexedSource) this.source;
                int i = this.index;
                this.index = i + 1;
                // Post-increment: the element at the old index is returned, and index then points
                // at the next one.
                return indexedSource.get(i);
            default:
                try {
                    int i2 = this.index;
                    this.index = i2 + 1;
                    return ((Object[]) this.source)[i2];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // The index was already advanced, so it is stepped back to leave the iterator
                    // at the end. The array error is rethrown as NoSuchElementException, as the
                    // Iterator contract requires.
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
