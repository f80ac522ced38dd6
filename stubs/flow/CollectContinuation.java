// Stand-in for the compiler-made frame of a flow's collect() (flow library piece): label's top bit marks a
// frame being resumed, and a resume runs the owner's collect again with this frame.
package flow;

import java.util.Map;

import resume.Resumable;
import suspending.ContinuationBase;

public final class CollectContinuation extends ContinuationBase {
    public final UpdateManager owner;
    public int label;
    public Object result;
    public ContinuationBase savedCollector;
    public final Map<Object, Object> callerContext;

    public CollectContinuation(UpdateManager owner, Resumable completion) {
        super(completion);
        this.owner = owner;
        this.callerContext = completion != null ? completion.context() : null;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.runSuspend(null, this);
    }
}
