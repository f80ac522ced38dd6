package app.result;

/**
 * Reads a runCatching result that is either a value or a FailureWrapper.
 */
public final class ResultUtils {
    private ResultUtils() {
    }

    public static Throwable exceptionOrNull(Object result) {
        // Any other value, null included, counts as success and gives null.
        return result instanceof FailureWrapper ? ((FailureWrapper) result).exception : null;
    }
}
