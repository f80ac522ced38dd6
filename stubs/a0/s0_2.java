// Stand-in for the media player's Player.PositionInfo; only passed as a constructor argument.
package a0;

public class s0_2 {
}
