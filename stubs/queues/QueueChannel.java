// Stand-in for kotlinx.coroutines.channels.BufferedChannel (coroutine library piece): an unlimited channel
// whose cells hold the values sent, by position.
package queues;

import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import jobs.Waiter;

public class QueueChannel {
    public static final AtomicLongFieldUpdater<QueueChannel> SENDERS =
        AtomicLongFieldUpdater.newUpdater(QueueChannel.class, "senders");
    public static final AtomicLongFieldUpdater<QueueChannel> RECEIVERS =
        AtomicLongFieldUpdater.newUpdater(QueueChannel.class, "receivers");
    public static final AtomicReferenceFieldUpdater<QueueChannel, Object> RECEIVE_SEGMENT =
        AtomicReferenceFieldUpdater.newUpdater(QueueChannel.class, Object.class, "receiveSegment");
    private static final Object NULL = new Object();
    private static final Object TAKEN = new Object();

    private volatile long senders;
    private volatile long receivers;
    private volatile Object receiveSegment;
    private QueueSegment sendSegment;
    private boolean closed;
    private Throwable closeCause;

    public QueueChannel() {
        sendSegment = new QueueSegment(0, null);
        receiveSegment = sendSegment;
    }

    /** Puts the value in the next send position, or hands it to the receiver waiting there. */
    public void send(Object value) {
        Waiter waiter = null;
        // A single lock around each operation takes the place of kotlinx's lock-free cell updates.
        synchronized (this) {
            if (closed) {
                // Throws a plain IllegalStateException and ignores the close cause, whereas
                // kotlinx throws the cause or a ClosedSendChannelException.
                throw new IllegalStateException("Channel was closed");
            }
            long position = SENDERS.getAndIncrement(this);
            QueueSegment segment = walk(sendSegment, position / ChannelConstants.SEGMENT_SIZE);
            sendSegment = segment;
            int index = (int) (position % ChannelConstants.SEGMENT_SIZE);
            Object cell = segment.cells[index];
            if (cell instanceof Waiter) {
                segment.cells[index] = TAKEN;
                waiter = (Waiter) cell;
            } else {
                segment.cells[index] = value == null ? NULL : value;
            }
        }
        if (waiter != null) {
            waiter.resumeValue(value, null);
        }
    }

    public synchronized void close(Throwable cause) {
        closed = true;
        closeCause = cause;
    }

    /** True when the channel is closed and, for a receiver, no unread value is left. */
    public synchronized boolean isClosed(long sendersCount, boolean forReceive) {
        return closed && (!forReceive || receivers >= sendersCount);
    }

    public synchronized QueueSegment findSegment(long id, QueueSegment start) {
        if (start.id > id) {
            return null;
        }
        QueueSegment segment = walk(start, id);
        if (((QueueSegment) receiveSegment).id < id) {
            receiveSegment = segment;
        }
        return segment;
    }

    /** Takes the value sent to the position, or parks the waiter there; FAILED for a broken cell. */
    public synchronized Object updateCell(QueueSegment segment, int index, long position, Object waiter) {
        Object cell = segment.cells[index];
        if (cell == null) {
            if (waiter == null) {
                return ChannelConstants.SUSPEND_NO_WAITER;
            }
            segment.cells[index] = waiter;
            return ChannelConstants.SUSPEND;
        }
        if (cell == TAKEN || cell instanceof Waiter) {
            return ChannelConstants.FAILED;
        }
        segment.cells[index] = TAKEN;
        return cell == NULL ? null : cell;
    }

    public long bufferEnd() {
        // Gives the send count, whereas the buffer end of kotlinx's unlimited channel stays at
        // Long.MAX_VALUE.
        return SENDERS.get(this);
    }

    public synchronized Throwable receiveException() {
        return closeCause != null ? closeCause : new NoSuchElementException("Channel was closed");
    }

    private static QueueSegment walk(QueueSegment from, long id) {
        QueueSegment segment = from;
        while (segment.id < id) {
            if (segment.next == null) {
                segment.next = new QueueSegment(segment.id + 1, segment);
            }
            segment = segment.next;
        }
        return segment;
    }
}
