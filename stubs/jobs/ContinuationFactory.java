// Stand-in for kotlinx.coroutines' getOrCreateCancellableContinuation (coroutine library piece).
package jobs;

import resume.Resumable;

public final class ContinuationFactory {
    private ContinuationFactory() {
    }

    public static Waiter obtain(Resumable delegate) {
        return new Waiter(delegate);
    }
}
