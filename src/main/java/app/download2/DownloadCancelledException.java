package app.download2;

import java.util.concurrent.CancellationException;

/**
 * Ends a running task as a cancel (its control asked for CANCEL).
 */
public final class DownloadCancelledException extends CancellationException {
    public DownloadCancelledException() {
        super();
    }
}
