/*
 * Read-only view of a contiguous range of an IndexedSource. Each index is mapped onto the source
 * by adding offset, so the view holds only the source reference and its bounds.
 */
package app.readonly;

import java.util.List;
import java.util.RandomAccess;

import errors.Failures;
import messages.IndexMessages;
import util.Preconditions;

public final class ReadOnlySubList extends IndexedSource implements RandomAccess {

    public final int offset;

    public final int length;

    public final IndexedSource source;

    public ReadOnlySubList(IndexedSource indexedSource, int i, int i2) {
        super(0);
        this.source = indexedSource;
        this.offset = i;
        // The range is checked with Preconditions.checkFromToIndex against the source's count
        // before length = end - start is stored.
        Preconditions.checkFromToIndex(i, i2, indexedSource.count());
        this.length = i2 - i;
    }

    @Override
    public final int count() {
        return this.length;
    }

    @Override
    public final Object get(int i) {
        int i2 = this.length;
        // Indices are checked against the view's length, not the source's, and failures go to
        // Failures.fail. Example: with offset 3 and length 4, get(2) reads source index 5, and
        // get(4) fails.
        if (i < 0 || i >= i2) {
            Failures.fail(IndexMessages.format(i, i2, "index: ", ", size: "));
            return null;
        }
        IndexedSource indexedSource = this.source;
        int i3 = this.offset;
        return indexedSource.get(i + i3);
    }

    @Override
    public final List subList(int i, int i2) {
        Preconditions.checkFromToIndex(i, i2, this.length);
        IndexedSource indexedSource = this.source;
        int i3 = this.offset;
        // The new view is built on the original source with absolute bounds instead of wrapping
        // this view. Sub-range (1, 3) of a view at offset 3 becomes source range (4, 6), so
        // lookups stay one level deep.
        return new ReadOnlySubList(indexedSource, i3 + i, i3 + i2);
    }
}
