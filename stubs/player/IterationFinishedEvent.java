// Stand-in for the media player's ListenerSet "iteration finished" event: (listener, flags).
package player;

public interface IterationFinishedEvent {
    void invoke(Object listener, FlagSet flags);
}
