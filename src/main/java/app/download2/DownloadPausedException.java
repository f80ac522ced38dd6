package app.download2;

import java.util.concurrent.CancellationException;

/**
 * Ends a running task as a pause (its control asked for PAUSE, or its thread was interrupted).
 */
public final class DownloadPausedException extends CancellationException {
    public DownloadPausedException() {
        super();
    }
}
