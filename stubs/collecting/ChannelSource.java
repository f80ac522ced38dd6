// Stand-in for kotlinx.coroutines.flow.internal.ChannelFlow (flow library piece): sends its values into a producer scope.
package collecting;

import queues.ProducingScope;
import resume.Resumable;

public interface ChannelSource {
    Object collectTo(ProducingScope scope, Resumable continuation);
}
