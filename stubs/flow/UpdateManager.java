// Stand-in for kotlinx.coroutines.flow.Flow (flow library piece): collect is runSuspend.
package flow;

import resume.Resumable;

public interface UpdateManager {
    Object runSuspend(ValueCollector collector, Resumable continuation);
}
