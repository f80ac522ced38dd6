package app.sequences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

/**
 * Passes on only the first element for each key (Kotlin's DistinctIterator, as used by
 * distinct()/distinctBy()).
 */
public final class DistinctIterator implements Iterator {
    public final Iterator source;
    public final Function1 keySelector;
    public final HashSet observed = new HashSet<>();
    // -1 not yet computed, 0 no more elements, 1 nextItem is ready.
    public int nextState = -1;
    public Object nextItem;

    public DistinctIterator(Iterator source, Function1 keySelector) {
        this.source = source;
        this.keySelector = keySelector;
    }

    private void calcNext() {
        while (source.hasNext()) {
            Object item = source.next();
            if (observed.add(keySelector.invoke(item))) {
                nextItem = item;
                nextState = 1;
                return;
            }
        }
        nextState = 0;
    }

    @Override
    public boolean hasNext() {
        if (nextState == -1) {
            calcNext();
        }
        return nextState == 1;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object result = nextItem;
        nextItem = null;
        nextState = -1;
        return result;
    }
}
