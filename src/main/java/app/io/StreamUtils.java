package app.io;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/**
 * Closing helpers from kotlin.io.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /** Closes the stream; a failure while closing is added to cause, when there is one. */
    public static void closeWithCause(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
