package app.lang;

import kotlin.jvm.internal.Intrinsics;

/**
 * Null-safe equality (Kotlin's ==).
 */
public final class Equality {
    private Equality() {
    }

    public static boolean areEqual(Object first, Object second) {
        // True when both are null, or when first is non-null and equals second.
        return Intrinsics.areEqual(first, second);
    }
}
