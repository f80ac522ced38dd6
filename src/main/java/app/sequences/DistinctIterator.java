package app.sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

/**
 * Passes on only the first element for each key (Kotlin's DistinctIterator, as used by
 * distinct()/distinctBy()).
 */
public final class DistinctIterator implements Iterator {
    public final Iterator iterator;

    public DistinctIterator(Iterator source, Function1 keySelector) {
        // Every key seen is kept for the whole walk. Later elements with a seen key are dropped.
        this.iterator = SequencesKt.distinctBy(SequencesKt.asSequence(source), keySelector).iterator();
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
