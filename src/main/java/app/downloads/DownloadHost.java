package app.downloads;

import app.download.ContextHolder;
import app.session.DownloadSession;

/**
 * Holds the queue session and the player it reads from.
 */
public class DownloadHost {
    public final DownloadSession session;
    public final ContextHolder contextHolder;

    public DownloadHost(DownloadSession session, ContextHolder contextHolder) {
        this.session = session;
        this.contextHolder = contextHolder;
    }
}
