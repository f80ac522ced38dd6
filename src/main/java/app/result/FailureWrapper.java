package app.result;

import java.io.Serializable;

/**
 * The failed value of a runCatching result (Kotlin's Result.Failure).
 */
public final class FailureWrapper implements Serializable {
    public final Throwable exception;

    public FailureWrapper(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public boolean equals(Object other) {
        // Throwable keeps identity equality, so only the same exception instance matches.
        return other instanceof FailureWrapper && exception.equals(((FailureWrapper) other).exception);
    }

    @Override
    public int hashCode() {
        return exception.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }
}
