// Stand-in for kotlinx.coroutines.flow.internal.ChannelFlowOperator (flow library piece): wraps an upstream flow.
package collecting;

import flow.UpdateManager;

public class FlowWrapper {
    public final UpdateManager upstream;

    public FlowWrapper(UpdateManager upstream) {
        this.upstream = upstream;
    }
}
