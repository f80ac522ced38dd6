// Stand-in for the media player's error listener (player library piece): told of a stuck-playback error.
package player;

public interface StuckListener {
    void dispatch(PlaybackException event);
}
