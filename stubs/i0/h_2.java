// Stand-in for the media player's metrics listener state: v = seeking, l = last position-discontinuity reason.
package i0;

public class h_2 {
    public boolean v;
    public int l;
}
