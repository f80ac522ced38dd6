package app.text;

import kotlin.text.StringsKt;

/**
 * Number parsing from kotlin.text that gives null instead of throwing.
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static Long toLongOrNull(String text) {
        // Null for empty text, for non-numeric text or for values outside the long range; this
        // never throws.
        return StringsKt.toLongOrNull(text);
    }
}
