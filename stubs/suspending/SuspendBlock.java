// Stand-in for kotlin.coroutines.jvm.internal.SuspendLambda (coroutine library piece): the base of a
// suspend lambda; create makes a fresh frame for one call, which each block supplies.
package suspending;

import resume.Resumable;

public abstract class SuspendBlock extends ContinuationBase {
    public final int arity;

    protected SuspendBlock(int arity, Resumable completion) {
        super(completion);
        this.arity = arity;
    }

    public abstract Resumable create(Object value, Resumable completion);
}
