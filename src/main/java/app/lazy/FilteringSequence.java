package app.lazy;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * A lazy filter over a sequence (Kotlin's FilteringSequence): keeps the elements for which the
 * predicate gives sendWhen, so true is filter and false is filterNot.
 */
public final class FilteringSequence implements Sequence {
    public final Sequence filtered;

    public FilteringSequence(Sequence sequence, boolean sendWhen, Function1 predicate) {
        // Built once but lazy: predicate runs only while an iterator walks, once per element on
        // each walk.
        this.filtered = sendWhen ? SequencesKt.filter(sequence, predicate)
                : SequencesKt.filterNot(sequence, predicate);
    }

    @Override
    public Iterator iterator() {
        return filtered.iterator();
    }
}
