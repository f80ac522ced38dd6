package app.webview;

/**
 * An error with a code, a message and details, as pigeon sends it to Dart as [code, message, details].
 */
public final class PigeonException extends RuntimeException {
    public final String code;
    public final String message;
    public final Object details;

    public PigeonException(String code, String message, Object details) {
        // Passed to super as well, so getMessage and toString show the same text as the field.
        super(message);
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
