// Stand-in for kotlinx.coroutines.flow.FlowCollector (flow library piece).
package flow;

import resume.Resumable;

public interface ValueCollector {
    Object emit(Object value, Resumable continuation);
}
