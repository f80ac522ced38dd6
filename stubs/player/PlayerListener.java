// Stand-in for the media player's Player.Listener: a player error, the end of an event batch, and two int-valued
// events (h and s).
package player;

public interface PlayerListener {
    void onPlayerError(PlaybackException error);

    void onEvents();

    void h(int value);

    void s(int value);
}
