package app.host;

import app.download.ContextHolder;

/**
 * The player behind a ContextHolder: the period it is playing and its current timeline, which
 * snapshot hands out.
 */
public class ContextImpl implements ContextHolder {
    public Object playingPeriod;
    public Object timeline;

    public Object snapshot() {
        return timeline;
    }
}
