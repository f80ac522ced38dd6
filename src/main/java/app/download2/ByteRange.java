/*
 * Immutable pair of a start offset and an inclusive end offset, with value equality over both
 * fields.
 */
package app.download2;

public final class ByteRange {
    public final long start;
    public final long endInclusive;

    public ByteRange(long start, long endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ByteRange)) {
            return false;
        }
        ByteRange byteRange = (ByteRange) other;
        return this.start == byteRange.start && this.endInclusive == byteRange.endInclusive;
    }

    @Override
    public final int hashCode() {
        // Equal ranges give equal hashes: 31 * hash(start) + hash(end), so ByteRange(1, 2) gives
        // 31 + 2 = 33.
        return Long.hashCode(this.endInclusive) + (Long.hashCode(this.start) * 31);
    }

    @Override
    public final String toString() {
        return "ByteRange(start=" + this.start + ", endInclusive=" + this.endInclusive + ")";
    }
}
