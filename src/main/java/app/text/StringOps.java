package app.text;

import kotlin.text.StringsKt;

/**
 * Prefix, suffix and equality tests from kotlin.text, with an explicit ignoreCase flag.
 */
public final class StringOps {
    private StringOps() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    /** Case-sensitive startsWith. */
    public static boolean hasPrefix(String text, String prefix) {
        // Same as startsWith(text, prefix, false), so an empty prefix always matches.
        return StringsKt.startsWith(text, prefix, false);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(text, suffix, ignoreCase);
    }

    /** Null-safe equality ignoring case; two nulls are equal. */
    public static boolean equalsIgnoreCase(String first, String second) {
        // Unlike String.equalsIgnoreCase, first may be null; null equals only null.
        return StringsKt.equals(first, second, true);
    }
}
