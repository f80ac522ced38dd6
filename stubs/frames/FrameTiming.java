// Stand-in for media stream timing metadata: frames per second and the total frame count.
package frames;

public class FrameTiming {
    public final long scale;
    public final long frameCount;

    public FrameTiming(long scale, long frameCount) {
        this.scale = scale;
        this.frameCount = frameCount;
    }
}
