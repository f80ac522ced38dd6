package app.host;

import app.downloads.QueueHost;

/**
 * Owner of the queue host whose queue CallbackTask kind 2 updates.
 */
public class QueueOwner {
    public final QueueHost queueHost;

    public QueueOwner(QueueHost queueHost) {
        // Fixed for the owner's lifetime. Only the host's own state changes.
        this.queueHost = queueHost;
    }
}
