// Stand-in for the media player's timeout exception ("Player release timed out.").
package a6;

public class o_2 extends RuntimeException {
    public o_2(String message) {
        super(message);
    }
}
