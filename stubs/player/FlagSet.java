// Stand-in for the media player's event FlagSet; only passed through.
package player;

public class FlagSet {
}
