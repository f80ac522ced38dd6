// Stand-in for a library timed callback; only passed through.
package timing;

public interface FrameCallback {
}
