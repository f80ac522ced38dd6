package app.text;

import kotlin.text.StringsKt;

/**
 * Short names for the kotlin.text string functions the app calls.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        // True both for empty text and for text made only of whitespace.
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        // Whitespace here follows Char.isWhitespace, which differs from the rule String.trim uses.
        return StringsKt.trim(text);
    }

    /** The part before the first delimiter, or the whole text when it has none. */
    public static String substringBefore(String text, char delimiter) {
        // substringBefore("a.b", '.') is "a"; with no delimiter, "ab" comes back whole as "ab".
        return StringsKt.substringBefore(text, delimiter, text);
    }

    /** The part after the first delimiter, or the whole text when it has none. */
    public static String substringAfter(String text, char delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    public static int lastIndexOf(CharSequence text, char c) {
        // Searches backwards from the last index; gives -1 when the char is absent or the text is
        // empty.
        return StringsKt.lastIndexOf(text, c, StringsKt.getLastIndex(text), false);
    }

    public static String take(String text, int count) {
        // A count past the length gives the whole text; a negative count throws
        // IllegalArgumentException.
        return StringsKt.take(text, count);
    }
}
