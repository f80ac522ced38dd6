// Stand-in for kotlinx.coroutines.flow.internal.SafeCollector (flow library piece): forwards emits downstream,
// resuming the emitter through itself, and is released when the collect ends.
package collecting;

import java.util.Map;

import flow.ValueCollector;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import resume.Resumable;
import suspending.ContinuationBase;

public class CheckedCollector extends ContinuationBase implements ValueCollector {
    public final ValueCollector collector;
    public final Map<Object, Object> collectContext;
    private Resumable emitCompletion;

    public CheckedCollector(ValueCollector collector, Map<Object, Object> collectContext) {
        super(null);
        this.collector = collector;
        this.collectContext = collectContext;
    }

    @Override
    public Object emit(Object value, Resumable continuation) {
        // Unlike SafeCollector, this never checks the emitting context, so an emit from another
        // context is not rejected.
        emitCompletion = continuation;
        Object outcome = collector.emit(value, this);
        if (outcome != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            emitCompletion = null;
        }
        return outcome;
    }

    /** A suspended downstream emit resumed: the emitter's own continuation goes on. */
    @Override
    public Object invokeSuspend(Object result) {
        Resumable pending = emitCompletion;
        emitCompletion = null;
        if (pending != null) {
            pending.resumeWith(result);
        }
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    @Override
    public Map<Object, Object> context() {
        return collectContext;
    }

    @Override
    public void release() {
        emitCompletion = null;
    }
}
