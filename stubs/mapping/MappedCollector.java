// Stand-in for a flow operator's collector (flow library piece); the transform of kind 0 is not in the tree,
// so values go downstream unchanged.
package mapping;

import flow.ValueCollector;
import resume.Resumable;

public final class MappedCollector implements ValueCollector {
    public final ValueCollector downstream;
    public final int kind;

    public MappedCollector(ValueCollector downstream, int kind) {
        this.downstream = downstream;
        this.kind = kind;
    }

    @Override
    public Object emit(Object value, Resumable continuation) {
        return downstream.emit(value, continuation);
    }
}
