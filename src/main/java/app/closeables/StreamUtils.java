package app.closeables;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/**
 * The close step of Kotlin's use {}: a failure while closing is added to cause as suppressed.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * With a null cause, a failure while closing is thrown instead of being added as suppressed.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /** Same as closeFinally. */
    public static void closeWithCause(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
