package app.lazy;

import java.util.Iterator;

/**
 * Iterator of a FilteringSequence (the iterator of Kotlin's filter/filterNot).
 */
public final class FilteringSequenceIterator implements Iterator {
    public final Iterator iterator;

    public FilteringSequenceIterator(FilteringSequence sequence) {
        // Takes a fresh iterator, so each instance walks the source on its own.
        this.iterator = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }
}
