// Stand-in for a media library's merged event-relay class (player library piece), built by kind.
package relay;

public class EventRelay {
    public final int kind;

    public EventRelay(int kind) {
        this.kind = kind;
    }
}
