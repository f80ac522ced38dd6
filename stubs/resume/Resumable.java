// Stand-in for kotlin.coroutines.Continuation (coroutine library piece): a suspended computation,
// resumed with a plain value or an app.result.FailureWrapper.
package resume;

import java.util.Map;

public interface Resumable {
    void resumeWith(Object result);

    /** The coroutine context, a key to element map. */
    Map<Object, Object> context();
}
