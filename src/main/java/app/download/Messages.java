package app.download;

/**
 * String joins used to build user messages.
 */
public final class Messages {
    private Messages() {
    }

    /**
     * A null argument appears as the text "null".
     */
    public static String concat(String first, String second) {
        return first + second;
    }

    /** prefix + number + suffix. */
    public static String wrapNumber(int number, String prefix, String suffix) {
        // Example: wrapNumber(3, "(", ")") gives "(3)".
        return prefix + number + suffix;
    }

    /** prefix + text + suffix. */
    public static String wrapText(String prefix, String text, String suffix) {
        return prefix + text + suffix;
    }
}
