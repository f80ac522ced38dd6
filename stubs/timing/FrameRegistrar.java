// Stand-in for a library hook that registers a timed callback.
package timing;

public interface FrameRegistrar {
    void registerCallback(long timestamp, FrameCallback callback);
}
