// Stand-in for a media-library event carrying counter increments added onto a ViewState.
package input;

public class DeltaEvent {
    public final long deltaX;
    public final long deltaY;

    public DeltaEvent(long deltaX, long deltaY) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }
}
