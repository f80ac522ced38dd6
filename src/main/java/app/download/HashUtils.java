package app.download;

import java.util.Objects;

/**
 * One step of a data-class hash: (hash + value.hashCode()) * multiplier, with null as 0.
 */
public final class HashUtils {
    private HashUtils() {
    }

    public static int combine(int hash, Object value, int multiplier) {
        // Example: hash 1, a value hashing to 5 and multiplier 31 give (1 + 5) * 31 = 186. int
        // overflow wraps.
        return (hash + Objects.hashCode(value)) * multiplier;
    }
}
