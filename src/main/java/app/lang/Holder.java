package app.lang;

/**
 * A mutable reference that a lambda can read later (Kotlin's Ref.ObjectRef).
 */
public final class Holder {
    /**
     * Starts null. A lambda holding this Holder sees later assignments.
     */
    public Object value;
}
