// Stand-in for a media-library event value copied onto a ViewState.
package geometry;

public class Anchor {
    public final int point;

    public Anchor(int point) {
        this.point = point;
    }
}
