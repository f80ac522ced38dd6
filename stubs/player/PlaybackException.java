// Stand-in for the media player's playback exception: a type (2 = unexpected), the cause and an error code
// (1003 = timeout).
package player;

public class PlaybackException extends RuntimeException {
    public final int type;
    public final int errorCode;

    public PlaybackException(int type, Throwable cause, int errorCode) {
        super(cause);
        this.type = type;
        this.errorCode = errorCode;
    }
}
