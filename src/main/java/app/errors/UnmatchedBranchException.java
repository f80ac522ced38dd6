package app.errors;

import kotlin.NoWhenBranchMatchedException;

/**
 * Thrown when a value matches no branch of an exhaustive switch.
 */
public final class UnmatchedBranchException extends NoWhenBranchMatchedException {
    /**
     * No message. The type alone marks the unmatched value.
     */
    public UnmatchedBranchException() {
        super();
    }
}
