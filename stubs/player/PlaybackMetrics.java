// Stand-in for the media player's metrics listener state: whether it is seeking, and the last position-discontinuity
// reason.
package player;

public class PlaybackMetrics {
    public boolean seeking;
    public int discontinuityReason;
}
