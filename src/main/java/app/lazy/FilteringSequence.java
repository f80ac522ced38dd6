package app.lazy;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * A lazy filter over a sequence (Kotlin's FilteringSequence): keeps the elements for which the
 * predicate gives sendWhen, so true is filter and false is filterNot.
 */
public final class FilteringSequence implements Sequence {
    public final Sequence sequence;
    public final boolean sendWhen;
    public final Function1 predicate;

    public FilteringSequence(Sequence sequence, boolean sendWhen, Function1 predicate) {
        this.sequence = sequence;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        return new FilteringSequenceIterator(this);
    }
}
