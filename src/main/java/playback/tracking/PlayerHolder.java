package playback.tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.download.Period;

import player.EventDispatcher;
import player.Player;

/**
 * Holds the player and the three stuck-playback pollers. Its handler, on the player's looper,
 * runs message 2 through the position poller, 3 through the period poller and 4 through the
 * buffering (suppression) poller.
 */
public final class PlayerHolder implements Handler.Callback {
    public final Player player;
    public final EventDispatcher eventDispatcher;
    public final PollScheduler pollScheduler;
    /** Scratch period the pollers fill in. */
    public final Period period = new Period();
    public final PositionPoller positionPoller;
    public final PeriodPoller periodPoller;
    public final BufferingPoller bufferingPoller;

    public PlayerHolder(Player player, EventDispatcher eventDispatcher, Looper looper, int intervalMs) {
        this.player = player;
        this.eventDispatcher = eventDispatcher;
        // The handler takes this holder as its callback, so messages 2, 3 and 4 posted through
        // pollScheduler reach handleMessage on the given looper.
        this.pollScheduler = new PollScheduler(new Handler(looper, this));
        // Each poller gets this holder while the pollers built after it are still null, so a
        // poller constructor must not reach for them.
        this.positionPoller = new PositionPoller(this, intervalMs);
        this.periodPoller = new PeriodPoller(this, intervalMs);
        this.bufferingPoller = new BufferingPoller(this, intervalMs);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                positionPoller.poll();
                return true;
            case 3:
                periodPoller.poll();
                return true;
            case 4:
                bufferingPoller.poll();
                return true;
            // Returning false leaves any other message to the handler's own handleMessage.
            default:
                return false;
        }
    }
}
