package app.session;

import java.util.HashMap;
import java.util.Map;

import app.collect.FrozenList;
import app.document.PeriodId;
import app.download.QueuePlayer;
import app.download.Slot;
import app.host.QueuePlayerState;

/**
 * The media-player queue tracker: the queue items, its head, the selected and the current entry,
 * and the timeline each known entry was last seen in.
 */
public class QueueTracker {
    public FrozenList items;
    public Object head;
    public Object selected;
    public Object current;
    public Object slot;
    public final Map<Object, Object> timelines = new HashMap<>();

    /**
     * The queue entry the player is on; with an empty queue, the head when the player is on it;
     * otherwise null. The slot is scratch space the lookup may fill.
     */
    public static PeriodId find(QueuePlayer player, FrozenList items, PeriodId head, Slot slot) {
        // The player must be a QueuePlayerState; any other player makes this cast throw
        // ClassCastException.
        Object playing = ((QueuePlayerState) player).playingPeriod;
        // Queue items take priority over the head; the first item equal to the playing period is
        // returned.
        for (Object item : items) {
            if (item.equals(playing)) {
                return (PeriodId) item;
            }
        }
        // The head counts only when the queue is empty, so a non-empty queue without the playing
        // period gives null even if the head matches.
        return items.isEmpty() && head != null && head.equals(playing) ? head : null;
    }

    /** Ties every known entry (queue items, head, selected, current) to the given timeline. */
    public void refresh(Object timeline) {
        // Cleared first so that entries that have since left the queue lose their old timeline.
        timelines.clear();
        for (Object item : items) {
            timelines.put(item, timeline);
        }
        // Null entries are skipped; an entry that is also a queue item just maps to the same
        // timeline again.
        for (Object entry : new Object[]{head, selected, current}) {
            if (entry != null) {
                timelines.put(entry, timeline);
            }
        }
    }
}
