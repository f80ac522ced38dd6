package playback.tracking;

import android.os.Handler;

/** Schedules the pollers' messages on the handler; update(what) drops a pending one. */
public final class PollScheduler {
    public final Handler handler;

    public PollScheduler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Removes every pending message with this what; nothing new is posted here.
     */
    public void update(int what) {
        handler.removeMessages(what);
    }
}
