package app.sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * A lazy map over a sequence (Kotlin's TransformingSequence).
 */
public final class MappingSequence implements Sequence {
    public final Sequence sequence;
    public final Function1 transformer;

    public MappingSequence(Sequence sequence, Function1 transformer) {
        this.sequence = sequence;
        this.transformer = transformer;
    }

    @Override
    public Iterator iterator() {
        final Iterator source = sequence.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public Object next() {
                return transformer.invoke(source.next());
            }
        };
    }
}
