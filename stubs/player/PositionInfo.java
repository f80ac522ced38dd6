// Stand-in for the media player's Player.PositionInfo; only passed as a constructor argument.
package player;

public class PositionInfo {
}
