// Stand-in for kotlinx.coroutines.CancellableContinuationImpl (coroutine library piece): a resume that comes
// before result() is kept and returned by it; a later one resumes the delegate.
package jobs;

import java.util.Map;

import checks.Checks;
import kotlin.jvm.functions.Function1;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import queues.QueueSegment;
import resume.Resumable;

/**
 * Unlike kotlinx.coroutines' CancellableContinuationImpl, this waiter cannot be cancelled, and
 * resumeValue ignores its onCancellation handler.
 */
public final class Waiter implements Resumable {
    public final Resumable delegate;
    public QueueSegment segment;
    public int index;
    private boolean resumed;
    private boolean waiting;
    private Object outcome;

    public Waiter(Resumable delegate) {
        this.delegate = delegate;
    }

    public void attachSegment(QueueSegment segment, int index) {
        this.segment = segment;
        this.index = index;
    }

    @Override
    public void resumeWith(Object result) {
        boolean forward;
        synchronized (this) {
            if (resumed) {
                throw new IllegalStateException("Already resumed");
            }
            resumed = true;
            forward = waiting;
            if (!forward) {
                outcome = result;
            }
        }
        if (forward) {
            delegate.resumeWith(result);
        }
    }

    public void resumeValue(Object value, Function1<? super Throwable, ?> onCancellation) {
        resumeWith(value);
    }

    public void release() {
        segment = null;
    }

    public Object result() {
        Object value;
        synchronized (this) {
            if (!resumed) {
                waiting = true;
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
            value = outcome;
            outcome = null;
        }
        Checks.throwOnFailure(value);
        return value;
    }

    @Override
    public Map<Object, Object> context() {
        return delegate.context();
    }
}
