// Stand-in for kotlin.Result in its boxed form, which Java cannot build: `result` is the success value itself or a
// kotlin.Result.Failure holding the exception.
package result;

import kotlin.Result;

public final class PigeonResult {
    public final Object result;

    public PigeonResult(Object result) {
        this.result = result;
    }

    /** The exception of a failed result, or null for a success value (Result.exceptionOrNull). */
    public static Throwable unwrap(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
