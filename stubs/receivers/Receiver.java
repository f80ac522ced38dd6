// Stand-in for kotlinx.coroutines.channels.SendChannel (coroutine library piece): where collected values go.
package receivers;

import resume.Resumable;

public interface Receiver {
    Object send(Object value, Resumable continuation);
}
