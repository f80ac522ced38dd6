/*
 * IOException pairing a message with the cause it wraps.
 */
package app.download2;

import java.io.IOException;

public final class WrappedIoException extends IOException {
    public WrappedIoException(String str, Throwable th) {
        super(str, th);
    }
}
