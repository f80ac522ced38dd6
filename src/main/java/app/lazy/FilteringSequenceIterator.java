package app.lazy;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator of a FilteringSequence. It looks one element ahead to answer hasNext.
 */
public final class FilteringSequenceIterator implements Iterator {
    public final FilteringSequence sequence;
    public final Iterator iterator;
    // -1 not yet computed, 0 no more elements, 1 nextItem is ready.
    public int nextState = -1;
    public Object nextItem;

    public FilteringSequenceIterator(FilteringSequence sequence) {
        this.sequence = sequence;
        this.iterator = sequence.sequence.iterator();
    }

    private void calcNext() {
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (((Boolean) sequence.predicate.invoke(item)).booleanValue() == sequence.sendWhen) {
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
        if (nextState == -1) {
            calcNext();
        }
        if (nextState == 0) {
            throw new NoSuchElementException();
        }
        Object result = nextItem;
        nextItem = null;
        nextState = -1;
        return result;
    }
}
