/*
 * IOException whose message is the given string, with no cause.
 */
package app.download2;

import java.io.IOException;

public final class DownloadIoException extends IOException {
    public DownloadIoException(String str) {
        super(str);
    }
}
