/*
 * Builds the mapped sequence once in the constructor and hands every iterator call straight to it.
 */
package app.sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * A lazy map over a sequence (Kotlin's TransformingSequence).
 */
public final class MappingSequence implements Sequence {
    public final Sequence mapped;

    public MappingSequence(Sequence sequence, Function1 transformer) {
        // Nothing is transformed here; the transformer runs per element only while an iterator
        // advances.
        this.mapped = SequencesKt.map(sequence, transformer);
    }

    @Override
    public Iterator iterator() {
        return mapped.iterator();
    }
}
