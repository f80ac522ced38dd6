// Stand-in for kotlinx.coroutines.CoroutineScope (coroutine library piece).
package jobs;

import java.util.Map;

public interface Scope {
    Map<Object, Object> context();
}
