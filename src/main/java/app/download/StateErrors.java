package app.download;

/**
 * State errors (Kotlin's error()/check()): the message reaches Dart as DOWNLOAD_STATE_ERROR.
 */
public final class StateErrors {
    private StateErrors() {
    }

    /** Always throws IllegalStateException with the given message. */
    public static void fail(String message) {
        // Never returns normally, so a call ends the caller's branch.
        throw new IllegalStateException(message);
    }
}
