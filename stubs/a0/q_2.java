// Stand-in for the media player's event FlagSet; only passed through.
package a0;

public class q_2 {
}
