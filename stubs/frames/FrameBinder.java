// Stand-in for a library scheduler that binds a timed callback to a channel, exactly or inexactly.
package frames;

import timing.FrameCallback;

public final class FrameBinder {
    private FrameBinder() {
    }

    public static void bind(long timestamp, FrameCallback callback, Object channel) {
        throw new UnsupportedOperationException("Engine pieces, insets, biometric callback and read-only lists");
    }

    public static void bindExact(long timestamp, FrameCallback callback, Object channel) {
        throw new UnsupportedOperationException("Engine pieces, insets, biometric callback and read-only lists");
    }
}
