// Stand-in for the media player's Clock; only passed through.
package d0;

public interface f0_2 {
}
