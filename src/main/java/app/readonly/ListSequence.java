package app.readonly;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/**
 * A list seen as a lazy sequence (Kotlin's Iterable.asSequence()). Each iteration starts a new
 * iterator over the list.
 */
public final class ListSequence implements Sequence {
    public final int kind;
    public final Iterable items;

    public ListSequence(int kind, Iterable items) {
        this.kind = kind;
        this.items = items;
    }

    @Override
    public Iterator iterator() {
        // Each call restarts from the beginning, so the sequence can be walked again whenever
        // items can.
        return items.iterator();
    }
}
