// Stand-in for small coroutine-library checks: Result.throwOnFailure, Continuation.intercepted and require().
package checks;

import app.result.FailureWrapper;
import resume.Resumable;

public final class Checks {
    private Checks() {
    }

    /** Throws the exception a Failure holds; any other value passes. */
    public static void throwOnFailure(Object result) {
        if (result instanceof FailureWrapper) {
            Checks.<RuntimeException>sneakyThrow(((FailureWrapper) result).exception);
        }
    }

    /** This stand-in has no dispatchers, so a continuation is its own intercepted form. */
    public static Resumable intercepted(Resumable continuation) {
        return continuation;
    }

    public static void checkArgument(boolean value) {
        if (!value) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }
}
