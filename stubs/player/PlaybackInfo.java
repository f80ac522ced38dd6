// Stand-in for the media player's playback info (player library piece).
package player;

public class PlaybackInfo {
    public int suppressionReason;
    public PlaybackParameters playbackParameters = new PlaybackParameters(1f);
}
