// Stand-in for kotlin.coroutines.jvm.internal.BaseContinuationImpl (coroutine library piece): a
// continuation whose step is invokeSuspend and which hands its outcome on to its completion.
package suspending;

import java.util.Collections;
import java.util.Map;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import app.result.FailureWrapper;
import resume.Resumable;

public abstract class ContinuationBase implements Resumable {
    public final Resumable completion;

    protected ContinuationBase(Resumable completion) {
        this.completion = completion;
    }

    /** One step; returns the outcome or COROUTINE_SUSPENDED. */
    public abstract Object invokeSuspend(Object result);

    /** Frees what the frame holds once it has finished; the base holds nothing. */
    public void release() {
    }

    @Override
    public Map<Object, Object> context() {
        return completion != null ? completion.context() : Collections.emptyMap();
    }

    /** Runs the step; unless it suspends, the outcome (a thrown exception as a Failure) goes to the completion chain. */
    @Override
    public void resumeWith(Object result) {
        ContinuationBase current = this;
        Object param = result;
        while (true) {
            Resumable next = current.completion;
            Object outcome;
            try {
                outcome = current.invokeSuspend(param);
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return;
                }
            } catch (Throwable e) {
                outcome = new FailureWrapper(e);
            }
            current.release();
            if (next instanceof ContinuationBase) {
                current = (ContinuationBase) next;
                param = outcome;
            } else {
                // The library fails fast when there is no completion; this stub silently drops the
                // outcome.
                if (next != null) {
                    next.resumeWith(outcome);
                }
                return;
            }
        }
    }
}
