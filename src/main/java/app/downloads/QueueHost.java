package app.downloads;

import app.download.QueuePlayer;
import app.session.QueueTracker;

/**
 * Holds the queue session and the player it reads from.
 */
public class QueueHost {
    /**
     * Both references are set once here and never replaced.
     */
    public final QueueTracker session;
    public final QueuePlayer player;

    public QueueHost(QueueTracker session, QueuePlayer player) {
        this.session = session;
        this.player = player;
    }
}
