// Stand-in for the media player's playback parameters (player library piece).
package player;

public class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
