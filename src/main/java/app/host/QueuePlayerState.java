package app.host;

import app.download.QueuePlayer;

/**
 * The player behind a QueuePlayer: the period it is playing and its current timeline, which
 * snapshot hands out.
 */
public class QueuePlayerState implements QueuePlayer {
    public Object playingPeriod;
    public Object timeline;

    public Object snapshot() {
        // Returns the current timeline object. Reassigning timeline later does not change an
        // earlier snapshot.
        return timeline;
    }
}
