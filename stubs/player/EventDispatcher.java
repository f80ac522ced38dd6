// Stand-in for the media player's listener holder (player library piece).
package player;

public class EventDispatcher {
    public final StuckListener listener;

    public EventDispatcher(StuckListener listener) {
        this.listener = listener;
    }
}
