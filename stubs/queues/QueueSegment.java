// Stand-in for kotlinx.coroutines.channels.ChannelSegment (coroutine library piece): SEGMENT_SIZE cells,
// linked to the next segment.
package queues;

public final class QueueSegment {
    public final long id;
    final Object[] cells = new Object[(int) ChannelConstants.SEGMENT_SIZE];
    QueueSegment prev;
    QueueSegment next;

    QueueSegment(long id, QueueSegment prev) {
        this.id = id;
        this.prev = prev;
    }

    /** Drops the link to the older segment, which this one no longer needs. */
    public void cleanPrevious() {
        prev = null;
    }
}
