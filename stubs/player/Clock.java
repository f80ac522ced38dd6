// Stand-in for the media player's Clock; only passed through.
package player;

public interface Clock {
}
