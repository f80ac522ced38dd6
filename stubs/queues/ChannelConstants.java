// Stand-in for kotlinx.coroutines.channels' BufferedChannel constants (coroutine library piece).
package queues;

public final class ChannelConstants {
    /**
     * Fixed at 32 here, while kotlinx reads it from a system property that defaults to 32.
     */
    public static final long SEGMENT_SIZE = 32L;
    public static final Object SUSPEND = new Marker("SUSPEND");
    public static final Object FAILED = new Marker("FAILED");
    public static final Object SUSPEND_NO_WAITER = new Marker("SUSPEND_NO_WAITER");

    private ChannelConstants() {
    }

    private static final class Marker {
        private final String name;

        Marker(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
