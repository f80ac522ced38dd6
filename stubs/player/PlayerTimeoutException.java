// Stand-in for the media player's timeout exception ("Player release timed out.").
package player;

public class PlayerTimeoutException extends RuntimeException {
    public PlayerTimeoutException(String message) {
        super(message);
    }
}
